/*
 * Value holding one Wi-Fi access point's SSID, BSSID address, auth mode and RSSI.
 */
package vet.inpulse.miroza.core.device.data

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

data class AccessPoint (
    val ssid: String,
    val bssid: RemoteAddress,
    val authMode: WifiAuthMode,
    val rssi: Int
)
