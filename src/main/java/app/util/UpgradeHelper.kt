package app.util

import app.repo.FmNet

object UpgradeHelper {
    private fun buildUpgradeUrl(map: Map<String, String>): String {
        val versionName = map["versonName"] ?: ""
        val urlPath = map["urlPath"] ?: ""
        return urlPath + versionName
    }

    suspend fun checkUpgrade(type: String, callback: (uri: String?) -> Unit) {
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

    private suspend fun String.checkUpgradable(callback: (uri: String?) -> Unit) {
        val data = FmNet.upgrade(this).first
        if (null != data) {
            callback(buildUpgradeUrl(data))
        } else {
            callback(null)
        }
    }
}
