package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.update

/**
 * Suspends until the controller flow completes or the caller is cancelled.
 */
internal suspend fun DeviceAcquisitionViewModel.collectAcquisitionController() {
    try {
        acquisitionHandler.acquisitionController.collect(AcquisitionControllerCollector(this))
    } finally {
        // Battery and blinker state is only meaningful while a controller is being observed
        resetBatteryAndBlinker()
    }
}

/**
 * Null in both flows means no value is known.
 */
internal fun DeviceAcquisitionViewModel.resetBatteryAndBlinker() {
    battery.update { null }
    deviceBlinkingColor.update { null }
}
