/*
 * Saves and restores device parameters as a three-line text file: aptype regions as start:end
 * pairs, pid regions in the same form, then a y,x point. DownloadParamTask stops the device and
 * chains a new request as each reply reaches its data listener, writing the file once the point
 * arrives; a 10-second timeout reports failure. UploadParamTask reads the file back, sends the
 * point and every region, then waits for a state callback to report the outcome.
 */
package app.param

import app.bluetooth2.ProgressTask
import app.bluetooth.R
import app.protocol.Observable
import app.protocol.Region
import app.protocol.RegionList
import app.protocol.TrackPayload
import app.protocol.Vector2
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ParamTool {

    /**
     * Writes y before x, matching parsePoint, which reads tokens[0] into positionY; y=1.5 and
     * x=2.0 give "1.5,2.0".
     */
    private fun pointToString(point: Vector2): String {
        return "${point.positionY},${point.positionX}"
    }

    /**
     * Joins regions with commas, so [(1,2),(3,4)] gives "1:2,3:4"; an empty list throws
     * IndexOutOfBoundsException at params[0].
     */
    private fun paramsToString(params: List<Region>): String {
        val builder = StringBuilder()
        builder.append(paramToString(params[0]))
        for (i in 1 until params.size) {
            builder.append(",")
            builder.append(paramToString(params[i]))
        }
        return builder.toString()
    }

    private fun paramToString(param: Region): String {
        return "${param.start}:${param.end}"
    }

    /**
     * Any failure, such as a missing comma or a non-numeric token, yields null; tokens after the
     * second are ignored.
     */
    private fun parsePoint(input: String): Vector2? {
        return try {
            val tokens = input.split(",")
            val point = Vector2()
            point.positionY = tokens[0].toFloat()
            point.positionX = tokens[1].toFloat()
            point
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Splits on commas, then splits each pair on a colon. "1:2,3:4" gives two regions, while an
     * empty string or any pair without a colon makes the whole result null.
     */
    private fun parseParams(input: String): MutableList<Region>? {
        return try {
            val params = mutableListOf<Region>()
            val pairs = input.split(",")
            for (pair in pairs) {
                val tokens = pair.split(":")
                params.add(Region(tokens[0].toInt(), tokens[1].toInt()))
            }
            params
        } catch (e: Throwable) {
            null
        }
    }

    class UploadParamTask(
        private val device: Observable,
        private val file: File
    ) : ProgressTask() {
        /**
         * One lambda instance is kept so that finish() removes exactly the listener that start()
         * registered.
         */
        private val listener = { finished: Boolean -> finish(finished) }

        override fun start() {
            var aptype: MutableList<Region>? = null
            var pid: MutableList<Region>? = null
            var result: Vector2? = null
            // A short or malformed file fails either in the catch below or through a null from a
            // parser, and both paths post the same read-failure message.
            try {
                // file:
                // line 1 aptype
                // line 2 pid
                // line 3 result
                val reader = BufferedReader(FileReader(file))
                aptype = parseParams(reader.readLine())
                pid = parseParams(reader.readLine())
                result = parsePoint(reader.readLine())
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
                postResult(false, context.getString(R.string.ver_param_read_failed))
                return
            }
            if (aptype == null || pid == null || result == null) {
                postResult(false, context.getString(R.string.ver_param_read_failed))
                return
            }
            val msg = context.getString(R.string.ver_param_uploading)
            postProgress(msg)
            device.transport.sendJoystick(result.positionX, result.positionY)
            applyAptype(aptype)
            applyPid(pid)
            // Registered only after all sends. The boolean it later receives chooses between the
            // done and failed messages, and the listener removes itself.
            device.addStateListener(listener)
        }

        private fun applyAptype(aptype: List<Region>) {
            for (region in aptype) {
                device.transport.sendSetting(region.start, region.end)
            }
        }

        private fun applyPid(pid: List<Region>) {
            for (region in pid) {
                device.transport.sendPair(region.start, region.end)
            }
        }

        private fun finish(finished: Boolean) {
            device.removeStateListener(listener)
            if (finished) postResult(true, context.getString(R.string.ver_param_upload_done)) else
                postResult(false, context.getString(R.string.ver_param_upload_failed))
        }
    }

    class DownloadParamTask(
        val device: Observable,
        private val file: File
    ) : ProgressTask() {
        private var aptype: RegionList? = null
        private var pid: TrackPayload? = null
        private var result: Vector2? = null

        /**
         * Each reply triggers the next request: a RegionList asks for device info, a TrackPayload
         * asks for start, and a Vector2 ends the download by saving the file and cancelling the
         * timeout.
         */
        private val listener: (Any) -> Unit = {
            if (it is RegionList) {
                aptype = it
                // download pid
                device.transport.requestDeviceInfo()
            } else if (it is TrackPayload) {
                pid = it
                // download position
                device.transport.requestStart()
            } else if (it is Vector2) {
                result = it
                // save data
                saveParams()
                cancelJobs()
            }
        }

        /**
         * Writes the three lines in the order UploadParamTask reads them back: aptype regions, pid
         * regions, then the point.
         */
        private fun saveParams() {
            try {
                val writer = BufferedWriter(FileWriter(file))
                writer.write(paramsToString(aptype!!.regions))
                writer.newLine()
                writer.write(paramsToString(pid!!.regions))
                writer.newLine()
                writer.write(pointToString(result!!))
                writer.newLine()
                writer.flush()
                writer.close()
                postResult(true, context.getString(R.string.ver_param_saved))
            } catch (e: IOException) {
                e.printStackTrace()
                postResult(false, context.getString(R.string.ver_param_save_failed))
            }
        }

        override fun start() {
            // listen data
            val msg = context.getString(R.string.ver_param_downloading)
            postProgress(msg)
            device.addDataListener(listener)
            // start download
            device.transport.requestStop()
            // timeout
            addJob {
                withContext(Dispatchers.IO) {
                    delay(10 * 1000)
                    cancelJobs()
                    postResult(false, context.getString(R.string.ver_param_download_failed))
                }
            }
        }

        /**
         * Detaching the data listener here means both the timeout and the final reply stop any
         * further handling of replies.
         */
        override fun cancelJobs() {
            super.cancelJobs()
            device.removeDataListener(listener)
        }
    }
}
