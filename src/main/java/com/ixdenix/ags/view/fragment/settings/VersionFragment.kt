/*
 * Settings screen that lets the user upgrade firmware modules, read and write parameter files, and
 * rename the selected drone. refreshView sets this fragment as the click listener of every button,
 * and onClick routes by view id to upgradeModule, showReadParamDialog, writeParam or changeId.
 * Each action that reaches a drone goes through DroneManager.instance.selectedDrone and is run
 * with startTask. Parameter files live in the app's external "param" directory, and the user sees
 * and types their names without the suffix, which listParamFiles strips and paramFileOf adds back.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import app.drone.DroneManager
import app.viewmodel.task.UpgradeFirmwareTask
import app.ui.base.BaseFragment
import app.ui.dialog.RadioDialog
import app.ui.dialog.TextEditDialog
import com.ixdenix.fmtool.R
import app.param.ParamTool.DownloadParamTask
import app.param.ParamTool.UploadParamTask
import java.io.File

class VersionFragment : BaseFragment(R.layout.fragment_version), View.OnClickListener {

    /**
     * Added by paramFileOf and stripped by listParamFiles, so names shown in dialogs never include
     * it.
     */
    private val paramSuffix = ".param"

    private fun changeId() {
        // Sends a fixed name string to the selected drone; nothing is sent when no drone is
        // selected.
        DroneManager.instance.selectedDrone?.sendName("19050136")
    }

    private fun listParamFiles(): List<String> {
        // context!! throws if the fragment is not attached.
        val dir = context!!.getExternalFilesDir("param")
        // Filters by file name only; when dir is null, list stays null and an empty result is
        // returned.
        val list = dir?.list { _, str ->
            str.endsWith(paramSuffix)
        }
        val result = ArrayList<String>()
        list?.mapTo(result) {
            // Removes the suffix, e.g. "spray.param" becomes "spray".
            it.substring(0, it.length - paramSuffix.length)
        }
        // Sorted for display; writeParam looks up the picked index in this same list, so the shown
        // order and the lookup order match.
        result.sort()
        return result
    }

    private fun paramFileOf(name: String): File {
        val dir = context!!.getExternalFilesDir("param")
        // Mirrors listParamFiles: "spray" resolves to spray.param in the same directory. The file
        // need not exist yet, as when a download writes it.
        return File(dir, "$name$paramSuffix")
    }

    private fun showReadParamDialog() {
        // Without a selected drone no dialog appears.
        DroneManager.instance.selectedDrone?.let { drone ->
            with(TextEditDialog(context!!, getString(R.string.ver_param_file_name))) {
                addField(getString(R.string.ver_param_fn_example))
                setConfirmListener {
                    // it[0] is the text of the single field added above; the drone captured when
                    // the dialog opened is the one used.
                    val file = paramFileOf(it[0])
                    startTask(DownloadParamTask(drone, file))
                }
                show()
            }
        }
    }

    /**
     * reset defaults to true; onClick passes false for the upgrade_* buttons.
     */
    private fun upgradeModule(module: String, reset: Boolean = true) {
        val drone = DroneManager.instance.selectedDrone
        // transfer port of each module
        val port = when (module) {
            "fcu" -> 200
            "imu" -> 201
            "fradar" -> 51
            "bradar" -> 52
            "radar" -> 56
            else -> return
        }
        // Opens a transfer on the module's port, e.g. "imu" uses 201.
        val stream = drone?.newTransfer(port)
        val task = UpgradeFirmwareTask(stream, module, reset)
        startTask(task)
    }

    private fun writeParam() {
        val files = listParamFiles()
        // An empty directory only shows a toast; no dialog is opened.
        if (files.isEmpty()) {
            showToastRes(R.string.ver_param_not_found)
        } else {
            val dialog = RadioDialog(context!!, "")
            files.forEach {
                dialog.addItem(it)
            }
            dialog.setSelectListener {
                // it is the index of the picked item, which lines up with files because the items
                // were added in list order.
                writeParamFile(files[it])
            }
            dialog.show()
        }
    }

    private fun writeParamFile(name: String) {
        // Nothing is uploaded when no drone is selected.
        DroneManager.instance.selectedDrone?.let {
            val task = UploadParamTask(it, paramFileOf(name))
            startTask(task)
        }
    }

    override fun onClick(view: View?) {
        // Each module has two buttons: the upgrade_* ids call upgradeModule with reset false, and
        // the other id uses the default true; the front and back radar buttons follow the same
        // split.
        when (view?.id) {
            R.id.upgrade_mc -> upgradeModule("fcu", false)
            R.id.mcupgrade -> upgradeModule("fcu")
            R.id.upgrade_imu -> upgradeModule("imu", false)
            R.id.imuupgrade -> upgradeModule("imu")
            R.id.upgrade_radar -> upgradeModule("radar", false)
            R.id.radarupgrade -> upgradeModule("radar")
            R.id.read_param -> showReadParamDialog()
            R.id.write_param -> writeParam()
            R.id.upgrade_f_radar -> upgradeModule("fradar", false)
            R.id.upgrade_b_radar -> upgradeModule("bradar", false)
            R.id.f_radar_check -> upgradeModule("fradar")
            R.id.b_radar_check -> upgradeModule("bradar")
            R.id.change_id -> changeId()
        }
    }

    override fun onCleanup() {}

    override fun refreshView() {
        requireView().findViewById<TextView>(R.id.upgrade_mc).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.mcupgrade).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.upgrade_imu).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.imuupgrade).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.upgrade_radar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.radarupgrade).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.read_param).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.write_param).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.upgrade_f_radar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.upgrade_b_radar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.f_radar_check).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.b_radar_check).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.change_id).setOnClickListener(this)
        // The observer is bound to this fragment's lifecycle; a null version leaves the labels
        // unchanged.
        DroneManager.instance.verData.observe(this) { version ->
            if (version != null) {
                requireView().findViewById<TextView>(R.id.mc_name).text = version.name
                requireView().findViewById<TextView>(R.id.mc_id).text = version.build
                requireView().findViewById<TextView>(R.id.mc_ver).text = version.minor.toString()
                requireView().findViewById<TextView>(R.id.imu_ver).text = version.major.toString()
                requireView().findViewById<TextView>(R.id.f_radar_ver).text = version.model
                requireView().findViewById<TextView>(R.id.b_radar_ver).text = version.serial
            }
        }

        DroneManager.instance.selectedDrone?.resetWriter()

    }

}
