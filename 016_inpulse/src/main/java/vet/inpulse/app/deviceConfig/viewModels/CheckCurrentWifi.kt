package vet.inpulse.app.deviceConfig.viewModels

import kotlin.Result
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device

/**
 * Checks if device is currently connected to wifi and gets wifi configuration.
 *
 * @param device the device to check
 * @return Result.success(true) if device is connected to wifi, Result.success(false) if not
 *   connected, or Result.failure(exception) if check failed
 */
internal suspend fun DeviceConfigViewModel.checkCurrentWifi(device: Device): Result<Boolean> {
  // Throws ClassCastException if the device does not implement WifiModule; callers must check
  // first.
  val result = (device as WifiModule).getCurrentWifiConfiguration()

  // Update wifi configuration state
  result.onSuccess { wifiConfig -> _wifiText.update { wifiConfig.ssid } }.onFailure { exception ->
    logger.w(exception) { "Failed to get current wifi configuration" }
    // On failure the shown SSID is cleared, so stale wifi text never stays visible.
    _wifiText.update { null }
  }

  // A blank SSID counts as not connected, so a successful read can still yield false.
  return result
    .map { wifiConfig -> wifiConfig.ssid.isNotBlank() }
}
