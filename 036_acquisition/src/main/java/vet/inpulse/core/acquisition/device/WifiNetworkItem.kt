/*
 * Wraps an AccessPoint as a Wi-Fi list entry, keeping the raw RSSI and the source access point
 * alongside a coarse signal level. fromAccessPoint copies the ssid, auth mode and RSSI, buckets
 * the RSSI through rssiToSignalPower, and takes the connection flag from the caller.
 */
package vet.inpulse.core.acquisition.device

import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiAuthMode

data class WifiNetworkItem(
    val ssid: String,
    val signalLevel: WifiNetworkSignalLevel,
    val isConnected: Boolean,
    val wifiAuthMode: WifiAuthMode,
    val signalRssi: Int,
    val ref: AccessPoint,
) {
    /**
     * Any auth mode other than Open counts as secure.
     */
    val isSecure = wifiAuthMode != WifiAuthMode.Open

    companion object {
        fun fromAccessPoint(accessPoint: AccessPoint, isConnected: Boolean) = WifiNetworkItem(
            accessPoint.ssid,
            rssiToSignalPower(accessPoint.rssi),
            isConnected,
            accessPoint.authMode,
            accessPoint.rssi,
            accessPoint,
        )

        /**
         * Each threshold is a strict lower bound: -45 and exactly -40 both give STRONG, while -90
         * or anything lower gives UNKNOWN.
         */
        fun rssiToSignalPower(rssi: Int) = when {
            rssi > -40 -> WifiNetworkSignalLevel.VERY_STRONG
            rssi > -50 -> WifiNetworkSignalLevel.STRONG
            rssi > -60 -> WifiNetworkSignalLevel.MEDIUM
            rssi > -70 -> WifiNetworkSignalLevel.WEAK
            rssi > -90 -> WifiNetworkSignalLevel.VERY_WEAK
            else -> WifiNetworkSignalLevel.UNKNOWN
        }
    }
}
