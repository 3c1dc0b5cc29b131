/*
 * Immutable value for one Wi-Fi network entry, with equality over all four fields.
 */
package vet.inpulse.app.deviceConfig.data

data class WifiNetworkItemModel(
    val name: String,
    val wifiBars: Int,
    val locked: Boolean,
    val connected: Boolean,
)
