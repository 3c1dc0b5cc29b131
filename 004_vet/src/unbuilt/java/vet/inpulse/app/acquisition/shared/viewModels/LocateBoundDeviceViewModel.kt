/*
 * A screen model that finds a device by MAC address on the IO dispatcher, stores it in the devices
 * holder, and then announces it on the locate-device bus tagged with `receiverId`. Only a listener
 * whose record id matches will react. Jobs run in `screenModelScope`, so they end when the model
 * is disposed.
 */
package vet.inpulse.app.acquisition.shared.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.services.DeviceLocatorService
import vet.inpulse.app.shared.utils.DefaultAppEventBus
import vet.inpulse.app.shared.utils.DevicesHolder

class LocateBoundDeviceViewModel(private val receiverId: Uuid) : ScreenModel, KoinComponent {
    private val deviceLocator: DeviceLocatorService by inject()
    private val devicesHolder: DevicesHolder by inject()
    private val eventBus: LocateDeviceEventBus by inject()

    private var locatorJob: Job? = null

    fun startLocating(macAddress: String) {
        // At most one search runs at a time, so a result for an earlier MAC can't be published
        // after a newer request.
        locatorJob?.cancel()
        locatorJob = screenModelScope.launch(AppDispatchers.io) {
            val foundDevice = deviceLocator.locateDevice(macAddress)
            devicesHolder.holdDevice(foundDevice)
            (eventBus as DefaultAppEventBus).sendEvent(
                LocateDeviceAppEvent.DevicePicked(
                    receiverId = receiverId,
                    device = foundDevice
                )
            )
        }
    }

    fun stopLocating() {
        // The job reference is kept, and cancelling an already finished or cancelled job has no
        // effect.
        locatorJob?.cancel()
    }
}
