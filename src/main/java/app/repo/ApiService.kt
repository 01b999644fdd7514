/*
 * Retrofit GET to the full URL passed at call time, answered as a string map.
 */
package app.repo

import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    @GET
    suspend fun queryUpgrade(@Url uri: String): Map<String, String>
}
