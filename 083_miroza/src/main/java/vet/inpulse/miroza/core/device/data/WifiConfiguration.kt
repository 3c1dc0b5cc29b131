/*
 * Pairs a network SSID with its authentication mode, without any password.
 */
package vet.inpulse.miroza.core.device.data

data class WifiConfiguration(
    val ssid: String,
    val wifiAuthMode: WifiAuthMode
)
