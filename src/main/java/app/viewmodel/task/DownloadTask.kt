/*
 * Downloads a URL to a file and reports progress while it runs. The file is named after the last
 * path segment and is saved in the public Downloads directory, or in the app's external directory
 * subDir when that is given. The download runs on the IO dispatcher and finishes by posting the
 * success flag and the file's absolute path.
 */
package app.viewmodel.task

import android.os.Environment
import app.bluetooth2.ProgressTask
import app.util.FileDownloader
import com.ixdenix.fmtool.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadTask(
    val url: String,
    val desc: String,
    private val subDir: String?
) : ProgressTask() {

    private fun targetFile(): File {
        val name = url.substring(url.lastIndexOf('/') + 1)
        return if (subDir.isNullOrBlank()) {
            val dir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            File(dir, name)
        } else {
            File(context.getExternalFilesDir(subDir), name)
        }
    }

    override fun start() {
        postProgress(context.getString(R.string.downloading1, desc))
        scope.launch(Dispatchers.IO) {
            val file = targetFile()
            val downloader = FileDownloader()
            // Starting at -1 makes sure the first callback posts, and repeated percentages are
            // skipped.
            var pct = -1
            val ok = downloader.download(url, file) { p ->
                if (p != pct) {
                    pct = p
                    postProgress(context.getString(R.string.downloading2, desc, p))
                }
            }
            // The path is posted even when the download fails.
            postResult(ok, file.absolutePath)
        }
    }
}
