/*
 * Shows one recording session: it gets the acquisition handler for the record and, from the
 * handler's connection state, shows either a device picker (while disconnected) or the screen that
 * matches the record type. The same state sets the window's close handler, title and orientation
 * lock, and shows a modal loading dialog while the device connects or disconnects. Closing from
 * the picker finishes the acquisition at once. During an active acquisition a confirmation dialog
 * comes first, and both confirming and cancelling a connection go through
 * finishAcquisitionAndCloseScreen. When Content leaves composition, onDisposeAcquisition receives
 * this screen, the service and the window controller.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connecting_ellipsis
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.disconnecting_ellipsis
import zalnenex.app.generated.resources.unknown_record_type

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.ecg.screens.EcgAcquisitionScreen
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionScreen
import vet.inpulse.app.acquisition.nibp.screens.NibpAcquisitionScreen
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.devicePicker.DevicePicker
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.utils.speciesName
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.shared.utils.formatAsDate

/**
 * Acts as a Voyager Screen and as an AcquisitionScreen, and recordRef picks both the handler and
 * the child screen type.
 */
class RecordAcquisitionScreen(
    override val recordRef: RecordRef,
) : Screen, AcquisitionScreen {

    @Composable
    override fun Content() {
        val service = koinInject<vet.inpulse.app.shared.acquisition.services.AcquisitionService>()
        // With no handler for this record, Content returns before composing anything, so no title,
        // close handler or dispose callback is set up.
        val acquisitionHandler = service.getAcquisitionHandler(recordRef) ?: return
        val deviceConnectionState by acquisitionHandler.connectionState.collectAsState()
        val windowController = LocalWindowController.current

        // The controller can be null, and then the title is built without a device name.
        val acquisitionController by acquisitionHandler.acquisitionController.collectAsState()

        // Compute derived state for connection UI
        val isShowingDialog by remember(deviceConnectionState) {
            derivedStateOf {
                // True for every state except Connected and Disconnected, such as Connecting or
                // Disconnecting. The remember key is the state itself, so the value is recomputed
                // on each change.
                deviceConnectionState !is DeviceConnectionState.Connected &&
                        deviceConnectionState !is DeviceConnectionState.Disconnected
            }
        }

        // Get the appropriate acquisition screen based on record type
        val unknownRecordTypeText = stringResource(Res.string.unknown_record_type)
        // Keyed on the record type, so one child screen instance is kept across recompositions.
        // UNKNOWN throws during composition, using the localized text fetched above because
        // stringResource cannot be called inside this lambda.
        val screen by remember(recordRef.type) {
            derivedStateOf {
                when (recordRef.type) {
                    RecordType.ECG_RECORD -> EcgAcquisitionScreen(recordRef)
                    RecordType.ANESTHETIC_RECORD -> MonitorAcquisitionScreen(recordRef)
                    RecordType.NIBP_RECORD -> NibpAcquisitionScreen(recordRef)
                    RecordType.UNKNOWN -> throw IllegalStateException(unknownRecordTypeText)
                }
            }
        }

        // Set close handler for device picker state - allow closing
        if (deviceConnectionState is DeviceConnectionState.Disconnected) {
            // Returning true lets the window close right after the acquisition is finished.
            // Remembering the lambda passes the same instance to setCloseHandler on every
            // recomposition.
            windowController?.setCloseHandler(
                remember(this, service) {
                    {
                        service.finishAcquisition(recordRef)
                        true // Allow close
                    }
                }
            )
            val deviceSelectText = stringResource(Res.string.device_picker)
            windowController?.updateTitle(deviceSelectText)
            // Choosing a device changes the connection state, which moves composition into the
            // else branch below.
            DevicePicker(recordRef)
        } else {
            // This flag is remembered inside the branch, so it is dropped and starts again as
            // false each time the state passes through Disconnected.
            var showCloseConfirmation by remember { mutableStateOf(false) }

            // Set close handler for an active acquisition - ask for confirmation first
            windowController?.setCloseHandler(
                remember {
                    {
                        showCloseConfirmation = true
                        // Returning false keeps the window open, and the confirmation dialog
                        // further down decides whether to close.
                        false // Prevent immediate close to show dialog
                    }
                }
            )

            // Window title: the record ref code, or species, device and start date
            val deviceName = acquisitionController?.deviceInfo?.deviceType?.name
            // With species text S, device name D and start date T, this builds "S_D_T"; the
            // underscore after the device name is added only when a name exists.
            val windowTitleConstructor = StringBuilder().apply {
                append(stringResource(acquisitionHandler.species.value.speciesName))
                append("_")
                append(deviceName)
                if(deviceName != null){
                    append("_")
                }
                append(
                    acquisitionHandler.record.recordStart.formatAsDate()
                )
            }.toString()

            // A non-blank refCode wins, and a null or blank one falls back to the built title.
            val windowTitle = acquisitionHandler.record.refCode?.takeIf {
                it.isNotBlank()
            }?.toString() ?: windowTitleConstructor

            windowController?.updateTitle(windowTitle)


            // Lock landscape orientation during acquisition
            windowController?.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)

            // Maximize/fullscreen the window
            LaunchedEffect(key1 = "maximizeOrFullscreen") {
                windowController?.maximizeOrFullscreen()
            }

            ScreenScaffold(
                modifier = Modifier.fillMaxSize()
            ) { contentPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            bottom = contentPadding.calculateBottomPadding()
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Acquisition content stays visible behind the connection dialog
                    screen.Content()
                }

                // Show loading view as overlay while connecting or disconnecting
                if (isShowingDialog) {
                    // An empty dismiss callback means back presses and taps outside cannot close
                    // the dialog.
                    Dialog(
                        onDismissRequest = {
                            // Don't allow dismissing during connection
                        }
                    ) {

                        // Dialog content modifier
                        val dialogModifier = Modifier
                            .clip(MaterialTheme.shapes.medium)
                            .background(
                                MaterialTheme.colorScheme.surface.copy(
                                    alpha = 0.8f
                                )
                            )
                            .padding(16.dp)

                        // The Connected and Disconnected arms stay empty because isShowingDialog
                        // is false for both.
                        when (deviceConnectionState) {
                            is DeviceConnectionState.Connected -> {
                                // Dialog is not shown while connected
                            }

                            is DeviceConnectionState.Connecting -> {
                                // Cancelling a connection attempt skips the confirmation dialog
                                // and goes straight to finishing and closing.
                                val onCancel = remember(this, service, windowController){
                                    {
                                        finishAcquisitionAndCloseScreen(service, windowController)
                                    }
                                }
                                SimpleLoadingView(
                                    modifier = dialogModifier,
                                    text = stringResource(Res.string.connecting_ellipsis),
                                    textStyle = MaterialTheme.typography.titleLarge,
                                    onCancel = onCancel
                                )
                            }

                            is DeviceConnectionState.Disconnecting -> {
                                // No onCancel is passed, so disconnecting offers no cancel action
                                // here.
                                SimpleLoadingView(
                                    modifier = dialogModifier,
                                    text = stringResource(Res.string.disconnecting_ellipsis),
                                    textStyle = MaterialTheme.typography.titleLarge
                                )
                            }

                            is DeviceConnectionState.Disconnected -> {
                                // This case is already handled by the if condition above
                            }
                        }

                    }
                }
            }

            // The dialog is composed after the scaffold, so it sits above the acquisition content.
            if (showCloseConfirmation) {
                logger.d(
                    remember(this) {
                        {
                            "Showing finish acquisition confirmation dialog for record: ${recordRef.recordId}"
                        }
                    }
                )
                // Dismiss only clears the flag and leaves the window open, while confirm logs,
                // finishes the acquisition and closes the window.
                FinishAndCloseAcquisitionDialog(
                    dismiss = remember {
                        {
                            showCloseConfirmation = false
                        }
                    },
                    confirm = remember(this, service, windowController) {
                        {
                            logger.d {
                                "User confirmed to finish acquisition and close screen for record: ${recordRef.recordId}"
                            }
                            finishAcquisitionAndCloseScreen(service, windowController)
                        }
                    }
                )
            }
        }

        // The key is Unit, so this registers once per entry into composition, and onDispose runs
        // when Content leaves composition, whichever branch was showing.
        DisposableEffect(Unit) {
            onDispose {
                onDisposeAcquisition(
                    acquisitionScreen = this@RecordAcquisitionScreen,
                    service = service,
                    windowController = windowController
                )
            }
        }
    }

    /**
     * Finishes the record through the service before closing the window, and with a null
     * controller only the finish happens.
     */
    internal fun finishAcquisitionAndCloseScreen(service: AcquisitionService, windowController: WindowController?) {
        logger.d { "Finishing acquisition and closing screen for record: ${recordRef.recordId}" }
        service.finishAcquisition(recordRef)
        windowController?.close()
    }
}
