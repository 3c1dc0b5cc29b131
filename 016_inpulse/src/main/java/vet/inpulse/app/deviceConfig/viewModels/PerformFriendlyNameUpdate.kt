package vet.inpulse.app.deviceConfig.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.app.deviceConfig.data.DeviceConfigError
import vet.inpulse.miroza.core.device.module.CustomizationModule

/**
 * Updates the friendly name and emits an error if it fails.
 *
 * @param customizableDevice the customizable device to update
 * @param name the new friendly name
 */
internal suspend fun DeviceConfigViewModel.performFriendlyNameUpdate(
  customizableDevice: CustomizationModule,
  name: String,
) {
  // Two error paths: a call that completes but returns false (the device said no), and a call that
  // fails outright.
  customizableDevice
    .setFriendlyName(name)
    .onSuccess { success ->
      if (success) {
        // The stored name changes only when the device confirms; on either error it keeps the old
        // value.
        _friendlyName.update { name }
      } else {
        // tryEmit does not suspend; if the error flow has no room, the error is dropped.
        _errors.tryEmit(DeviceConfigError.FailedToConfigFriendlyName)
        logger.w { "failed to update friendly name: device returned nack" }
      }
    }.onFailure {
      _errors.tryEmit(DeviceConfigError.FailedToConfigFriendlyName)
      logger.w(it) { "failed to update friendly name" }
    }
}
