/*
 * Turns a WifiModule into a polling network list and two connect helpers. scanNetworksForever
 * reads the Wi-Fi status and stored configuration once, may disconnect first, and then scans every
 * two seconds until the collecting coroutine is cancelled. Between scans it keeps networks in a
 * map keyed by SSID and drops an SSID once it has been missed three times. The two connect
 * functions build a WifiConnectionInfo and share configureWifiNetworkAndWait, which configures the
 * network and then waits for the connection.
 */
package vet.inpulse.core.acquisition.device

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiAuth
import vet.inpulse.miroza.core.device.data.WifiAuthMode
import vet.inpulse.miroza.core.device.data.WifiConnectResult
import vet.inpulse.miroza.core.device.data.WifiConnectionInfo
import vet.inpulse.miroza.core.device.data.WifiStatus
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.shared.utils.isSuccessAndTrue

private val logger = acquisitionLogModule.getLogger("DeviceWifi")

/**
 * Scans the Wifi networks indefinitely with a delay between each scan.
 */
fun WifiModule.scanNetworksForever(): Flow<List<WifiNetworkItem>> {
    val TAG = "xfun:scanNetworksForever()"
    return flow {
        val allScannedNetworks: MutableMap<String, AccessPoint> = mutableMapOf()
        // Read once when collection starts, so it stays fixed for the whole flow. It is kept out
        // of the map and always listed first.
        val connectedNetwork = (getCurrentWifiStatus().getOrNull() as? WifiStatus.Connected)?.ap

        val candidatesToRemoval = mutableMapOf<String, Int>()
        // A failed status read throws here and ends the flow with that exception for the
        // collector.
        val status = getCurrentWifiStatus().getOrThrow()
        logger.v { "wifi status: $status" }

        val configuration = getCurrentWifiConfiguration().getOrNull()
        logger.v { "wifi configuration: $configuration" }

        // A stored configuration while disconnected is dropped before scanning
        if (status == WifiStatus.Disconnected && configuration != null) {
            val disconnect = wifiDisconnect()
            if (!disconnect.isSuccessAndTrue()) {
                throw IllegalArgumentException("Failed to disconnect from Wifi")
            }
            logger.v { "wifi from $this was disconnected" }
            // Gives the module a short pause before the first scan after a disconnect.
            delay(300)
        }
        // Wait indefinitely until coroutine calling this is canceled
        while (coroutineContext.isActive) {
            val scanResult = scanWifiNetworks()
            if (scanResult.isSuccess) {
                // Filter unsupported networks
                val supportedScannedList = scanResult.getOrThrow()
                    .filter {
                        // WapiPsk networks pass this filter even though connectAndWait rejects
                        // them.
                        it.authMode != WifiAuthMode.Wpa2Enterprise && it.authMode != WifiAuthMode.Unsupported
                    }

                // Filter out connected network
                supportedScannedList
                    .filterNot { it.ssid == connectedNetwork?.ssid }
                    .forEach { allScannedNetworks[it.ssid] = it }

                // Removal of items when they are not retrieved multiple times
                val scannedSsids = supportedScannedList.map { it.ssid }
                // The map call copies the SSIDs into a new list, so removing entries from the map
                // inside forEach does not change the collection being iterated.
                allScannedNetworks.values
                    .map { it.ssid }
                    .forEach { ssid ->
                        if (!scannedSsids.contains(ssid)) {
                            // The network was not retrieved: increase candidate count
                            candidatesToRemoval[ssid] = (candidatesToRemoval[ssid] ?: 0) + 1

                            // Remove it if it was not retrieved 3 times
                            if ((candidatesToRemoval.getValue(ssid)) >= 3) {
                                candidatesToRemoval.remove(ssid)
                                allScannedNetworks.remove(ssid)
                            }
                        }
                    }

                // The extra slot is for the connected network.
                val newList: ArrayList<WifiNetworkItem> = ArrayList<WifiNetworkItem>(allScannedNetworks.size + 1)
                if (connectedNetwork != null) {
                    newList.add(
                        WifiNetworkItem.fromAccessPoint(
                            connectedNetwork,
                            true
                        )
                    )
                }
                newList.addAll(
                    allScannedNetworks.values.sortedBy { it.ssid }
                        .map { WifiNetworkItem.fromAccessPoint(it, false) }
                )
                // A new list is emitted only after a successful scan. A failed scan just waits for
                // the next attempt.
                emit(newList)
            }
            // This delay is also where cancellation is noticed between scans.
            delay(2000)
        }
    }
}

/**
 * Connect to an open network.
 */
suspend fun WifiModule.connectToOpenNetworkAndWait(ssid: String): WifiConnectResult {
    val wifiInfo = WifiConnectionInfo(ssid, WifiAuth.Open)
    return configureWifiNetworkAndWait(wifiInfo)
}

/**
 * Connect to a secure network. If the network is unsupported (Wapi, Wpa2enterprise, unsupported),
 * returns a failed result.
 */
suspend fun WifiModule.connectAndWait(
    ssid: String,
    authMode: WifiAuthMode,
    password: String,
): WifiConnectResult {
    // Returns without contacting the module when the auth mode cannot be configured.
    if (authMode == WifiAuthMode.WapiPsk || authMode == WifiAuthMode.Wpa2Enterprise || authMode == WifiAuthMode.Unsupported) {
        return WifiConnectResult.Failed(
            WifiConnectResult.Failed.Reason.OTHER,
            UnsupportedNetworkException(authMode),
        )
    }

    // Open networks ignore the password. Every other allowed mode sends it as a pre-shared key.
    val auth = when (authMode) {
        WifiAuthMode.Open -> WifiAuth.Open
        else -> WifiAuth.PreSharedKey(authMode, password)
    }
    val req = WifiConnectionInfo(ssid, auth)
    return configureWifiNetworkAndWait(req)
}

private suspend fun WifiModule.configureWifiNetworkAndWait(wifiInfo: WifiConnectionInfo): WifiConnectResult {
    val configureResult = configureWifiNetwork(wifiInfo)
    if (!configureResult.isSuccessAndTrue()) {
        // A result that succeeds with false carries no exception, so a generic one is supplied.
        val e = configureResult.exceptionOrNull() ?: IllegalStateException("Failed to configure wifi")
        return WifiConnectResult.Failed(WifiConnectResult.Failed.Reason.OTHER, e)
    }
    return waitForWifiConnection()
}
