/*
 * Pairs an SSID with its full authentication, including any pre-shared password.
 */
package vet.inpulse.miroza.core.device.data

data class WifiConnectionInfo(
    val ssid: String,
    val wifiAuth: WifiAuth
)
