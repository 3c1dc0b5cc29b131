/*
 * Tries to join the device to a chosen access point and reports progress through the popup state.
 * Scanning is cancelled first, and then the device is asked to store the network. If that
 * succeeds, the code suspends until the connection outcome arrives, moving the popup to Connecting
 * and then to Error or Success. Every popup state carries a dismiss action that closes the popup
 * and sets it back to Idle. The scanner is relaunched in scope after either outcome.
 */
package vet.inpulse.app.deviceConfig.viewModels

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.deviceConfig.data.WifiPopupState
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiAuth
import vet.inpulse.miroza.core.device.data.WifiConnectResult
import vet.inpulse.miroza.core.device.data.WifiConnectionInfo
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device

internal suspend fun WifiDeviceConfigViewModel.connectToWifiNetworkLambda(
    password: String?,
    accessPoint: AccessPoint,
    connectedDevice: Device
) {
    // A null password selects open authentication. Any non-null value, even an empty string,
    // builds a pre-shared key using the access point's auth mode.
    val connectionInfo = if (password != null) {
        WifiConnectionInfo(
            ssid = accessPoint.ssid,
            wifiAuth = WifiAuth.PreSharedKey(accessPoint.authMode, password)
        )
    } else {
        WifiConnectionInfo(
            ssid = accessPoint.ssid,
            wifiAuth = WifiAuth.Open
        )
    }

    logger.d { "Connecting to network ${connectionInfo.ssid}" }

    wifiScanJob?.cancel()

    (connectedDevice as WifiModule).configureWifiNetwork(connectionInfo)
        .onSuccess {
            _wifiConnectPopupState.update {
                // Cancelling from the Connecting popup also stops wifiConnectJob and restarts
                // scanning itself.
                WifiPopupState.Connecting(accessPoint.ssid) {
                    wifiConnectJob?.cancel()
                    _wifiConnectPopupOpen.update { false }
                    _wifiConnectPopupState.update { WifiPopupState.Idle }
                    wifiScanJob = scope.launch { wifiScannerJob((connectedDevice as WifiModule)) }
                }
            }

            when (val result = connectedDevice.waitForWifiConnection()) {
                is WifiConnectResult.Failed -> {
                    // Only exceeding the disconnect-event limit is shown as a wrong password.
                    // Every other failure reason is reported as a timeout.
                    val errorType = when (result.reason) {
                        WifiConnectResult.Failed.Reason.EXCEEDED_NUMBER_OF_DISCONNECT_EVENTS -> {
                            WifiPopupState.Error.ErrorType.WrongPassword
                        }

                        else -> WifiPopupState.Error.ErrorType.Timeout
                    }

                    _wifiConnectPopupState.update {
                        WifiPopupState.Error(accessPoint.ssid, errorType) {
                            _wifiConnectPopupOpen.update { false }
                            _wifiConnectPopupState.update { WifiPopupState.Idle }
                        }
                    }

                    // The error popup is published before disconnectWifi runs.
                    disconnectWifi()
                }

                is WifiConnectResult.Success -> {
                    // The joined network's name is recorded only on success.
                    wifiNetworkName.update { accessPoint.ssid }
                    _wifiConnectPopupState.update {
                        WifiPopupState.Success(accessPoint.ssid) {
                            _wifiConnectPopupOpen.update { false }
                            _wifiConnectPopupState.update { WifiPopupState.Idle }
                        }
                    }
                }
            }
        }
        .onFailure {
            // A failure to configure the network is also shown as a timeout.
            _wifiConnectPopupState.update {
                WifiPopupState.Error(accessPoint.ssid, WifiPopupState.Error.ErrorType.Timeout) {
                    _wifiConnectPopupOpen.update { false }
                    _wifiConnectPopupState.update { WifiPopupState.Idle }
                }
            }
        }

    wifiScanJob =  scope.launch { wifiScannerJob((connectedDevice as WifiModule)) }
}
