/*
 * Renders the body of a record acquisition window as a composable function of the scaffold
 * padding. While the connection state is Disconnected, it shows a device locator for the bound
 * device, or a device picker when no device is bound. In that state, closing the window finishes
 * the acquisition. In any other state it draws the acquisition screen for the record type, titles
 * the window, and turns a close request into a confirmation prompt. A lifecycle effect built from
 * the event bus, screen and service runs alongside.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_locator
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.start
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.ecg.screens.EcgAcquisitionScreen
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionScreen
import vet.inpulse.app.acquisition.nibp.screens.NibpAcquisitionScreen
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * Takes State objects rather than plain values, so reading .value inside invoke makes Compose
 * recompose when the connection, bound device or controller changes.
 */
internal class RecordAcquisitionScreenContent(
    private val locateDeviceEventBus: LocateDeviceEventBus,
    private val screen: RecordAcquisitionScreen,
    private val service: AcquisitionService,
    private val windowController: WindowController,
    private val recordAcquisition: RecordAcquisitionHandler,
    private val deviceConnectionState: State<DeviceConnectionState>,
    private val boundDevice: State<DeviceInfo?>,
    private val acquisitionController: State<AcquisitionController?>,
    private val showCloseConfirmation: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("AssignedValueIsNeverRead") paddingValues: PaddingValues
    ){
        // Effect tied to the device event bus, the screen and the service
        val lifecycleEffect = remember(locateDeviceEventBus, screen, service) { RecordAcquisitionEffect(locateDeviceEventBus, screen, service) }
        // Keyed only on locateDeviceEventBus, so the coroutine restarts only when the bus changes
        // and is cancelled when this content leaves composition.
        LaunchedEffect(locateDeviceEventBus) {
            lifecycleEffect.invoke(this)
        }

        // Only the bottom padding is applied, so the top and side insets are ignored.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = paddingValues.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            if (deviceConnectionState.value == DeviceConnectionState.Disconnected) {
                // A non-null bound device leads to locating that device again, while null opens
                // the picker inside its own Navigator with the "start" title.
                boundDevice.value?.let {
                    LocateBoundDeviceScreen(screen.recordRef.recordId, screen.deviceValidator).Content()
                    // updateTitle and setCloseHandler run during composition, so they are called
                    // again on every recomposition of this branch.
                    windowController.updateTitle(stringResource(Res.string.device_locator))
                } ?: run {
                    val title = stringResource(Res.string.start)
                    Navigator(LocateDeviceScreen(screen.recordRef.recordId, title, screen.deviceValidator))
                    windowController.updateTitle(stringResource(Res.string.device_picker))
                }

                // Closing the window finishes the acquisition
                val cancelAndGoBack: () -> Boolean = remember(service, screen) {
                    {
                        service.finishAcquisition(screen.recordRef)
                        true
                    }
                }
                windowController.setCloseHandler(cancelAndGoBack)
            } else {
                // Draw content
                when (screen.recordRef.type) {
                    RecordType.ECG_RECORD -> EcgAcquisitionScreen(screen.recordRef).Content()
                    RecordType.ANESTHETIC_RECORD -> MonitorAcquisitionScreen(screen.recordRef).Content()
                    RecordType.NIBP_RECORD -> NibpAcquisitionScreen(screen.recordRef).Content()
                    RecordType.UNKNOWN -> {
                        throw IllegalStateException(
                            "Unknown record type: ${screen.recordRef.type}"
                        )
                    }
                }

                // Update window title to represent current acquisition status
                val windowTitle = if (!recordAcquisition.record.refCode.isNullOrBlank()) {
                    recordAcquisition.record.refCode.toString()
                } else {
                    screen.buildWindowTitle(
                        acquisitionController.value?.deviceInfo,
                        recordAcquisition.species.value,
                        recordAcquisition.record.recordStart
                    )
                }
                windowController.updateTitle(windowTitle)

                // Closing the window asks for confirmation instead of closing it
                val cancelAndOpenDialog: () -> Boolean = remember {
                    {
                        showCloseConfirmation.value = true
                        false
                    }
                }
                windowController.setCloseHandler(cancelAndOpenDialog)
            }
        }
    }
}
