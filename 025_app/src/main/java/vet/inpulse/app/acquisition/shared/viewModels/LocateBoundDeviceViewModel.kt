/*
 * Locates a device by MAC address on the IO dispatcher. Once the device is found, it is handed to
 * the shared device holder and a picked event tagged with this model's receiver id is sent. At
 * most one locating job is tracked at a time. The success path goes through stopLocating, which
 * cancels that job on the screen model scope before it runs the completion callback.
 */
package vet.inpulse.app.acquisition.shared.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.miroza.core.device.DeviceType

public class LocateBoundDeviceViewModel(
    private val receiverId: Uuid,
) : ScreenModel, KoinComponent {

    private val deviceLocator by inject<DeviceLocatorService>()
    private val eventBus by inject<LocateDeviceEventBus>()
    private val devicesHolder by inject<DevicesHolder>()
    private val logger = appAcquisitionLogModule.getLogger(this::class)

    /**
     * This is the active locating job; each start replaces it, and stopLocating cancels it.
     */
    private var locatorJob: Job? = null
    public fun startLocating(macAddress: String, deviceType: DeviceType?) {
        // Cancelling first keeps a repeated start from leaving an earlier search running.
        locatorJob?.cancel()
        locatorJob = screenModelScope.launch(AppDispatchers.io) {
            try {
                val foundDevice = deviceLocator.locateDevice(macAddress, deviceType)
                // Holding the device and sending the event run in stopLocating's own coroutine, so
                // cancelling this job does not stop them.
                stopLocating {
                    devicesHolder.holdDevice(foundDevice)
                    eventBus.sendEvent(
                        LocateDeviceAppEvent.DevicePicked(
                            receiverId,
                            foundDevice
                        )
                    )
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that cancel() ends the job instead of being logged
                // as a failure.
                if (e is CancellationException) throw e
                logger.e(e) { "Falha ao localizar dispositivo $macAddress; Nunca deveria cair nesse caso, pois o erro deveria ser tratado no stopLocating" }
            }
        }
    }

    public fun stopLocating(onComplete: () -> Unit = {}) {
        // This launch is not a child of locatorJob, so onComplete still runs after that job is
        // cancelled.
        screenModelScope.launch {
            logger.d { "Stopping locator" }
            locatorJob?.cancel()
            logger.d { "Locator stopped" }
            onComplete()
        }
    }
}
