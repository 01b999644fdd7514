package app.repo

import app.io.MappedLogWriter
import e.d0
import e.n0.b_2
import g.j
import g.u
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.u0
import kotlinx.coroutines.withContext

object FmNet {
    private val apiService: ApiService

    init {
        val loggingInterceptor = b_2()
        loggingInterceptor.e(b_2.a.BODY)

        val client = d0
            .b_2()
            .c(2, TimeUnit.SECONDS)
            .a(loggingInterceptor)
            .b()

        val retrofit = u
            .b_2()
            .b("http://fm.example:8081/")
            .a(g.z.a.a.f())
            .f(client)
            .d()

        apiService = retrofit.b(ApiService::class.java)
    }

    private fun errorCode(e : j) : String{
        return e.a().toString()
    }

    private suspend fun <T> map(block: suspend () -> T): Pair<T?, String?> {
        var result : T? = null
        var error : String? = null
        withContext(u0.b()) {
            try {
                result = block()
            } catch (e: j){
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
