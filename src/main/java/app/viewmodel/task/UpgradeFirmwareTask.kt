/*
 * Walks a firmware upgrade through the states in state, using user answers and delegate results.
 * With newVer it first checks online (0), asks whether to download the found link (1), downloads
 * it through a DownloadTask, then asks to upgrade with that file (2). Without newVer it starts at
 * 2 with the newest matching local file. Answers arrive through setActive, and delegate results
 * arrive through onResult. In state 3 the UpgradeTask result is passed on as the final result.
 */
package app.viewmodel.task

import android.os.Environment
import app.bluetooth2.BaseConnection
import app.bluetooth3.Transport
import app.param.UpgradeTask
import app.util.UpgradeHelper
import com.ixdenix.fmtool.R
import java.io.File

class UpgradeFirmwareTask(
    private val device: Transport?,
    val type: String,
    newVer: Boolean
)
    : BaseConnection() {

    // 0: check online, 1: new version found, 2: firmware file ready, 3: upgrading
    private var state = if (newVer) 0 else 2
    /**
     * This field hides the constructor flag and holds the download link found by the online check.
     */
    private var newVer = ""
    private var path = ""
    private var name = ""

    /**
     * An answer of true starts the download in state 1 or the upgrade in state 2, and does nothing
     * in states 0 and 3. An answer of false ends the task with failure.
     */
    override fun setActive(active: Boolean) {
        super.setActive(active)
        if (active) {
            when (state) {
                0 -> {}
                1 -> downloadNewVer(newVer)
                2 -> startUpgrade(path)
                3 -> {}
            }
        } else {
            postResult(false)
        }
    }

    private fun startUpgrade(path: String) {
        // state is set to 3 before the device check, so a later yes does nothing. A missing
        // transport ends the task with failure.
        state = 3
        val dev = device
        if (dev == null) {
            postResult(false)
        } else {
            // The delegate runs through super.start, and its result comes back in onResult.
            setDelegate(UpgradeTask(dev, name, path))
            super.start()
        }
    }

    private fun downloadNewVer(link: String) {
        val desc = context.getString(R.string.ver_newver_name)
        setDelegate(DownloadTask(link, desc, null))
        super.start()
    }

    private fun askUpgrade(newVer: Boolean) {
        val msg = if (newVer)
            context.getString(R.string.ver_ask_upgrade, name)
        else
            context.getString(R.string.ver_ask_upgrade2, name)
        postMessage(msg, null)
    }

    /**
     * Among the Downloads files that match this type's prefix and .bin suffix, this picks the one
     * whose underscore field at a type-specific index is the largest integer. For example, for
     * "bs", "RTKBS_A_12_B.bin" splits into RTKBS, A, 12, B.bin, and index 2 gives 12.
     */
    private fun getLocalFileName(type: String): File? {
        val predicate: (String) -> Boolean
        val mapping: (String) -> Int

        when (type) {
            "fcu" -> {
                predicate = { it.startsWith("V7_AG", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[5].toInt() }
            }

            "radar" -> {
                predicate = { it.startsWith("RADAR", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[3].toInt() }
            }

            "bradar" -> {
                predicate = { it.startsWith("BRADAR", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[3].toInt() }
            }

            "fradar" -> {
                predicate = { it.startsWith("FRADAR", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[3].toInt() }
            }

            "bs" -> {
                predicate = { it.startsWith("RTKBS", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[2].toInt() }
            }

            "imu" -> {
                predicate = { it.startsWith("IMU", true) && it.endsWith(".bin", true) }
                mapping = { it.split("_")[4].toInt() }
            }

            else -> return null
        }

        val dir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val files = dir.list { _, name -> predicate(name) } ?: emptyArray()
        // ver starts at 0, so only versions above 0 are chosen, and on a tie the first file listed
        // wins.
        var ver = 0
        var fn = ""
        for (f in files) {
            // A name whose field is missing or is not a number throws and is skipped.
            try {
                val num = mapping(f)
                if (num > ver) {
                    ver = num
                    fn = f
                }
            } catch (_: Exception) {
            }
        }
        return if (fn.isNotBlank()) File(dir, fn) else null
    }


    override fun start() {
        // An unknown type returns without posting any result.
        val id = when (type) {
            "fcu" ->
                R.string.ver_mc_name

            "radar" ->
                R.string.ver_radar_name

            "bradar" ->
                R.string.ver_bradar_name

            "fradar" ->
                R.string.ver_fradar_name

            "bs" ->
                R.string.ver_bs_name

            "imu" ->
                R.string.ver_imu_name

            else -> return
        }

        name = context.getString(id)

        when (state) {
            0 -> {
                postProgress(context.getString(R.string.checking))
                addJob {
                    // A link moves the task to state 1 and asks the user. An error ends with
                    // failure and the error text. Otherwise the task succeeds with the
                    // no-new-version text.
                    UpgradeHelper.checkUpgrade(type) { uri, error ->
                        if (uri != null) {
                            state = 1
                            newVer = uri
                            postMessage(context.getString(R.string.ver_found_new_ver), null)
                        } else if (error != null) {
                            postResult(false, error)
                        } else {
                            postResult(true, context.getString(R.string.ver_no_new_ver))
                        }
                    }
                }
            }

            1 -> {}

            2 -> {
                val old = getLocalFileName(type)
                if (old != null) {
                    path = old.absolutePath
                    askUpgrade(false)
                } else {
                    postResult(false, context.getString(R.string.upgrade_failed))
                }
            }

            3 -> {}
        }
    }

    override fun onResult(ok: Boolean, msg: String?) {
        when (state) {
            0 -> {}

            1 -> {
                // The download counts as good only if it succeeded and the path ends in "bin". The
                // path is then stored, so a yes upgrades the downloaded file.
                if (ok && msg!!.endsWith("bin"))
                    state = 2
                else {
                    postResult(false)
                    return
                }
                path = msg
                askUpgrade(true)
            }

            2 -> {}

            3 -> {
                // Passes on the UpgradeTask's result as the final result.
                postResult(ok, msg)
            }
        }
    }
}
