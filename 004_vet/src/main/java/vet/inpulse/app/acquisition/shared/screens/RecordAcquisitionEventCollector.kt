/*
 * Waits for device-picked events on the locate-device bus and, when one is addressed to this
 * screen's record, starts acquisition on that device through the record's acquisition handler.
 * `collect` suspends for as long as the bus flow keeps running, so it must run in a coroutine tied
 * to the screen.
 */
package vet.inpulse.app.acquisition.shared.screens

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.acquisition.services.AcquisitionService

class RecordAcquisitionEventCollector(
    private val locateDeviceEventBus: LocateDeviceEventBus,
    private val screen: RecordAcquisitionScreen,
    private val service: AcquisitionService,
) {
    suspend fun collect() {
        locateDeviceEventBus.events.collect { event ->
            // Only react to events addressed to this screen's record
            if (event.receiverId != screen.recordRef.recordId) return@collect
            // Only `DevicePicked` triggers anything here. If the service has no handler for the
            // record, the picked device is dropped without error.
            when (event) {
                is LocateDeviceAppEvent.DevicePicked -> service.getAcquisitionHandler(screen.recordRef)
                    ?.startAcquisition(event.device)
            }
        }
    }
}
