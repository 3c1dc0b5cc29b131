package vet.inpulse.app.deviceConfig.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device

/**
 * Disconnects device from wifi and updates state.
 *
 * @param connectedDevice the connected device that supports WifiModule
 */
internal suspend fun DeviceConfigViewModel.performWifiDisconnect(
  connectedDevice: Device,
) {
  (connectedDevice as WifiModule)
    .wifiDisconnect()
    .onSuccess {
      // WiFi disconnected successfully
      _wifiText.update { null }
      // The warning popup is dismissed on success too, not only on failure.
      isShowingDeviceConnectedViaWifiWarningPopup.update { false }
    }.onFailure {
      logger.w(it) { "Failed to disconnect from wifi" }
      // clear the current wifi config as well
      _wifiText.update { null }
      // Failure is treated like success for the UI: state is cleared and the popup closed either
      // way.
      isShowingDeviceConnectedViaWifiWarningPopup.update { false }
    }
}
