/*
 * Collects locate-device events for the screen's record and, when a device is picked, starts
 * acquisition on it through that record's acquisition handler; if no handler exists, the pick is
 * dropped.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.acquisition.services.AcquisitionService

private suspend fun collectLocateDeviceEvents(
  locateDeviceEventBus: LocateDeviceEventBus,
  screen: RecordAcquisitionScreen,
  service: AcquisitionService,
) {
  locateDeviceEventBus.events.collect {
    // Events addressed to any other record id are skipped.
    if (it.receiverId != screen.recordRef.recordId) return@collect
    when (it) {
    is LocateDeviceAppEvent.DevicePicked ->
        service.getAcquisitionHandler(screen.recordRef)?.startAcquisition(it.device)
    }
  }
}
