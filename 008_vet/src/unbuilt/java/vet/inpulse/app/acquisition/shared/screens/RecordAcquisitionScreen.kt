/*
 * Runs the on-screen acquisition for one record. It fetches that record's acquisition handler from
 * the service and observes its connection state and controller, along with the bound device from
 * preferences. While the device is not disconnected, the window is held in sensor landscape and
 * maximized. A blocking loading dialog covers connecting and disconnecting, and closing asks for
 * confirmation first. Every way of leaving the acquisition goes through one helper, which finishes
 * the acquisition in the service and then closes the window. Leaving composition unlocks the
 * orientation and clears the title.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connecting_ellipsis
import zalnenex.app.generated.resources.disconnecting_ellipsis
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.devicePicker.LocateDeviceEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.shared.utils.formatAsDate

/**
 * Acquisition screen for a record.
 *
 * @param recordRef The record reference
 */
class RecordAcquisitionScreen(
    override val recordRef: RecordRef
) : Screen, AcquisitionScreen {

    /**
     * Built once per screen instance with a reference to this screen; the device callbacks in
     * Content route connect, disconnect, bind and validate requests through it.
     */
    internal val deviceValidator: DeviceValidator = RecordAcquisitionScreenDeviceValidator(this)

    @Composable
    override fun Content() {

        val acquisitionService = koinInject<AcquisitionService>()
        // If the service has no handler for this record, the composable returns before any state,
        // effect or UI is set up, so nothing is shown.
        val recordAcquisition = acquisitionService.getAcquisitionHandler(recordRef) ?: return
        val locateDeviceEventBus = koinInject<LocateDeviceEventBus>()
        val preferences = koinInject<AppPreferences>()
        val windowController = LocalWindowController.currentOrThrow

        val connectionState by recordAcquisition.connectionState.collectAsState()
        val acquisitionController by recordAcquisition.acquisitionController.collectAsState()
        val boundDevice by preferences.boundDevice.collectAsState()

        // Keyed on connectionState, so it is rebuilt on every state change. It is true for
        // Connecting, Disconnecting or any other state that is neither Connected nor Disconnected.
        val isShowingDialog by remember(connectionState) {
            derivedStateOf {
                connectionState !is DeviceConnectionState.Connected && connectionState !is DeviceConnectionState.Disconnected
            }
        }

        var showCloseConfirmation by remember { mutableStateOf(false) }

        // lockOrientation runs on every recomposition while not Disconnected. The LaunchedEffect
        // has a constant key, so it runs once while this branch stays composed. If the state
        // becomes Disconnected, the effect is cancelled, and it runs again if the state later
        // leaves Disconnected.
        if (connectionState != DeviceConnectionState.Disconnected) {
            windowController.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)
            LaunchedEffect("maximizeOrFullscreen") {
                // Maximize the window and go fullscreen
                windowController.maximizeOrFullscreen()
            }
        }

        // The Unit key means the effect is set up once, and onDispose runs only when the screen
        // leaves composition, not on state changes.
        DisposableEffect(Unit) {
            onDispose {
                // Unlock the screen orientation and clear the window title
                windowController.unlockOrientation()
                windowController.setTitle("")
            }
        }

        // Both the auto-scale and manual-select callbacks post the same StartState event with a 5
        // second quick-locate timeout. Choosing a device manually first posts GoBackToList and
        // only then asks the validator to validate once the device is ready. The back action only
        // raises the confirmation flag rather than finishing directly.
        ScreenScaffold(modifier = Modifier.fillMaxSize()) {
            AcquisitionOverviewScreenContent(
                state = connectionState,
                device = acquisitionController,
                errorMessage = connectionState.asErrorOrNull()?.errorMessage,
                boundDevice = boundDevice,
                onAutoSelectBoundDevice = { deviceValidator.validateAndConnect() },
                onAutoScaleBoundDevice = {
                    locateDeviceEventBus.post(
                        LocateDeviceEvent.StartState(quickLocateTimeout = 5.seconds)
                    )
                },
                onManuallySelectDevice = {
                    locateDeviceEventBus.post(
                        LocateDeviceEvent.StartState(quickLocateTimeout = 5.seconds)
                    )
                },
                onBoundDeviceSelected = { deviceValidator.connectDevice(it) },
                onBoundDeviceRemoved = { deviceValidator.disconnectDevice() },
                onShowEventsOnScan = { deviceValidator.bindAndConnect(it) },
                onChooseDeviceManually = {
                    logger.d { "User manually selected device for acquisition:" }
                    locateDeviceEventBus.post(LocateDeviceEvent.GoBackToList())
                    deviceValidator.executeValidationOnDeviceReady()
                },
                leftClick = {
                    logger.d { "User requested to close acquisition screen for record: ${recordRef.recordId}" }
                    showCloseConfirmation = true
                },
                onFinishAcquisition = {
                    finishAcquisitionAndCloseScreen(acquisitionService, windowController)
                }
            )
        }

        if (isShowingDialog) {
            // The dismiss handler is empty, so outside taps and back presses cannot close this
            // dialog. The only way out is the close action in the Connecting view, which finishes
            // the acquisition.
            Dialog(onDismissRequest = {}) {
                val modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                    .padding(16.dp)

                // Connected and Disconnected never reach this point because isShowingDialog is
                // false for them.
                when (connectionState) {
                    is DeviceConnectionState.Connected,
                    DeviceConnectionState.Disconnected -> {
                        // Do nothing, this is handled by the above if block
                    }

                    is DeviceConnectionState.Disconnecting -> SimpleLoadingView(
                        modifier = modifier,
                        text = stringResource(Res.string.disconnecting_ellipsis),
                        textStyle = MaterialTheme.typography.titleLarge,
                    )

                    is DeviceConnectionState.Connecting -> {

                        SimpleLoadingView(
                            modifier = modifier,
                            text = stringResource(Res.string.connecting_ellipsis),
                            textStyle = MaterialTheme.typography.titleLarge,
                            onClose = { finishAcquisitionAndCloseScreen(acquisitionService, windowController) }
                        )
                    }
                }
            }
        }

        // This log call sits in composition, so it fires on every recomposition while the dialog
        // is shown, not once per opening.
        if (showCloseConfirmation) {
            logger.d { "Showing finish acquisition confirmation dialog for record: ${recordRef.recordId}" }
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmation = false },
                onConfirm = {
                    logger.d { "User confirmed to finish acquisition and close screen for record: ${recordRef.recordId}" }
                    finishAcquisitionAndCloseScreen(acquisitionService, windowController)
                }
            )
        }
    }

    /**
     * Joins the localized species name, the device type name and the formatted record start with
     * underscores, for example "<species>_<device type>_<date>". When deviceInfo or its deviceType
     * is null, the device segment and its trailing underscore are dropped, giving
     * "<species>_<date>".
     */
    @Composable
    private fun buildWindowTitle(
        deviceInfo: DeviceInfo?,
        species: KnownSpecies,
        recordStart: Long
    ): String {
        val deviceName = deviceInfo?.deviceType?.name
        val speciesString = buildString {
            append(stringResource(getSpeciesName(species)))
            append("_")
            if (deviceName != null) {
                append(deviceName)
                append("_")
            }
            append(formatAsDate(recordStart))
        }

        return speciesString
    }

    /**
     * This is the shared exit path for the connecting dialog's close action, the confirmed close
     * dialog and onFinishAcquisition. The acquisition is finished in the service before the window
     * is closed.
     */
    private fun finishAcquisitionAndCloseScreen(
        acquisitionService: AcquisitionService,
        windowController: WindowController
    ) {
        logger.d { "Finishing acquisition and closing screen for record: ${recordRef.recordId}" }
        acquisitionService.finishAcquisition(recordRef)
        windowController.close()
    }

}
