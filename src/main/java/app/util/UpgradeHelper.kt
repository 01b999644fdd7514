/*
 * Maps a module type to the name the firmware server knows and queries it through FmNet. The
 * result is reported through a callback as either a download address or an error.
 */
package app.util

import app.repo.FmNet

object UpgradeHelper {
    private fun buildUpgradeUrl(map: Map<String, String>): String {
        val versionName = map["versonName"] ?: ""
        val urlPath = map["urlPath"] ?: ""
        // The address is urlPath followed by the versonName value. A missing key adds nothing.
        return urlPath + versionName
    }

    /**
     * Calls back with the new version's address, or with null and the error when the check failed;
     * null and no error means the server has no version of the module.
     */
    suspend fun checkUpgrade(type: String, callback: (uri: String?, error: String?) -> Unit) {
        when (type) {
            "radar" -> "muniu"
            "bs" -> "vk-bs.txt"
            "imu" -> "dat_imu_updata_v7_ag"
            "fcu" -> "dat_control_updata_v7_ag"
            "bradar" -> "mbit_b"
            "fradar" -> "mbit_f"
            else -> ""
        }.checkUpgradable(callback)
    }

    private suspend fun String.checkUpgradable(callback: (uri: String?, error: String?) -> Unit) {
        val (data, error) = FmNet.upgrade(this)
        if (null != data) {
            callback(buildUpgradeUrl(data), null)
        } else {
            // The server answers 404 for a module it holds no version of.
            callback(null, error.takeUnless { it == "404" })
        }
    }
}
