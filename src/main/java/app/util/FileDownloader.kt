/*
 * Fetches a URL synchronously with OkHttp and copies the body into a file in 8 KB reads, calling
 * progress after each read. The call blocks its thread, so on Android it belongs off the main
 * thread.
 */
package app.util

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

class FileDownloader {
    private val client = OkHttpClient()

    /**
     * Streams url into file, reporting whole percents of the announced length; false on any failure.
     */
    fun download(url: String, file: File, progress: (Int) -> Unit): Boolean {
        return try {
            // use closes the response on every path, including the early return of false.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                // A failed status or missing body returns false before the file is opened.
                if (!response.isSuccessful || body == null) return false
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // contentLength is -1 when unknown, and then progress is never called;
                            // 4096 of 8192 bytes gives 50.
                            if (total > 0) progress((done * 100 / total).toInt())
                        }
                    }
                }
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
