/*
 * Declares Wi-Fi control for an initializable device module: scanning for access points,
 * configuring a network, waiting for the connection, reading status and configuration,
 * disconnecting, and observing events as a Flow.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiConnectResult
import vet.inpulse.miroza.core.device.data.WifiConnectionInfo
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.device.data.WifiStatus

interface WifiModule : InitializableDeviceModule {
    suspend fun scanWifiNetworks(): Result<List<AccessPoint>>

    suspend fun configureWifiNetwork(connectionInfo: WifiConnectionInfo): Result<Boolean>

    /**
     * Unlike the other calls, this returns a WifiConnectResult directly rather than a Result. The
     * defaults are a 15 000 ms timeout and maxDisconnects of 6.
     */
    suspend fun waitForWifiConnection(
        timeoutMillis: Long = 15_000,
        maxDisconnects: Int = 6,
    ): WifiConnectResult

    suspend fun getCurrentWifiStatus(): Result<WifiStatus>

    suspend fun getCurrentWifiConfiguration(): Result<WifiConfiguration>

    suspend fun wifiDisconnect(): Result<Boolean>

    fun wifiEvents(): Flow<WifiEvent>
}
