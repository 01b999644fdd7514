/*
 * Builds one Retrofit client for the firmware server and wraps its calls so they run on the IO
 * dispatcher. Each call returns a pair of result and error text instead of throwing. The client is
 * created once, when this object is first used, and upgrade sends its query through map, which
 * lets no exception escape.
 */
package app.repo

import app.io.MappedLogWriter
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FmNet {
    private val apiService: ApiService

    init {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY level logs every request and response, including the full body.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

        val client = OkHttpClient
            .Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()

        val retrofit = Retrofit
            .Builder()
            .baseUrl(System.getProperty("fmnet.baseUrl", "http://fm.example:8081/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        apiService = retrofit.create(ApiService::class.java)
    }

    private fun errorCode(e : HttpException) : String{
        return e.code().toString()
    }

    /**
     * On success only the first slot is set, and on failure only the second. An HTTP error gives
     * just its status code, such as "404". Cancellation is printed but leaves both slots null.
     */
    private suspend fun <T> map(block: suspend () -> T): Pair<T?, String?> {
        var result : T? = null
        var error : String? = null
        withContext(Dispatchers.IO) {
            try {
                result = block()
            } catch (e: HttpException){
                error = errorCode(e)
            } catch (e: Exception) {
                e.printStackTrace()
                if (e !is CancellationException) {
                    error = e.toString()
                }
            }
        }
        MappedLogWriter.write("map_return_result")
        return Pair(result, error)
    }

    /**
     * 查询指定固件的升级信息
     */
    suspend fun upgrade(uri: String): Pair<Map<String, String>?, String?> {
        return map { apiService.queryUpgrade(uri) }
    }
}
