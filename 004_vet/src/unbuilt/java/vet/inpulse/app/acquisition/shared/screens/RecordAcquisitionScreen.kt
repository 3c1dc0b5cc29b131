/*
 * Runs one record's acquisition session: while no device is connected it shows a device locator or
 * picker, and once a connection exists it hands over to the ECG, monitor or NIBP screen that
 * matches the record type. Connection state, acquisition controller and bound device are collected
 * as Compose state, so each change recomposes and re-routes the content, the window title and the
 * close handler. A modal dialog covers the connecting and disconnecting phases, and closing while
 * connected first asks for confirmation. When the screen leaves composition, the acquisition is
 * finished, the active record is cleared and the orientation is unlocked.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connecting_ellipsis
import zalnenex.app.generated.resources.device_locator
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.disconnecting_ellipsis
import zalnenex.app.generated.resources.start
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.localWindowController
import vet.inpulse.app.acquisition.ecg.screens.EcgAcquisitionScreen
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionScreen
import vet.inpulse.app.acquisition.nibp.screens.NibpAcquisitionScreen
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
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
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.shared.utils.formatAsDate

class RecordAcquisitionScreen(override val recordRef: RecordRef) : Screen, AcquisitionScreen {
    @Composable
    override fun Content() {
        val service = koinInject<AcquisitionService>()
        val locateDeviceEventBus = koinInject<LocateDeviceEventBus>()
        val preferences = koinInject<AppPreferences>()
        // The handler lookup may return null; in that case nothing is drawn and none of the
        // effects below are registered.
        val recordAcquisition = service.getAcquisitionHandler(recordRef)
        if (recordAcquisition == null) {
            // should not happen, but just in case
            return
        }
        val windowController = localWindowController.currentOrThrow

        val deviceConnectionState by recordAcquisition.connectionState.collectAsState()
        val acquisitionController by recordAcquisition.acquisitionController.collectAsState()
        val boundDevice by preferences.boundDevice.collectAsState()

        // The remember block is keyed on the connection state, so the derived value is rebuilt on
        // each change; it is true only for the states that are neither Connected nor Disconnected,
        // which are the Connecting and Disconnecting phases handled by the dialog below.
        val isShowingDialog by remember(deviceConnectionState) {
            derivedStateOf {
                deviceConnectionState !is DeviceConnectionState.Connected &&
                        deviceConnectionState != DeviceConnectionState.Disconnected
            }
        }
        var showCloseConfirmation by remember { mutableStateOf(false) }

        // The orientation lock is reapplied on every recomposition while a device is connected or
        // connecting. The constant-keyed effect maximizes once per entry into this branch, so it
        // runs again after a return from Disconnected.
        if (deviceConnectionState != DeviceConnectionState.Disconnected) {
            windowController.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)
            LaunchedEffect("maximizeOrFullscreen") {
                maximizeOrFullscreen(windowController)
            }
        }

        // The callback is registered once per bus instance; a device chosen in either locator
        // branch starts this record with that device, which moves the connection state out of
        // Disconnected.
        LaunchedEffect(locateDeviceEventBus) {
            locateDeviceEventBus.setOnDeviceSelectedCallback {
                logger.i { "Setting existing device for connection: ${it.stringId}" }
                service.startRecordWithDevice(recordRef.recordId, it)
            }
        }

        // The Unit key means this runs only when Content leaves composition; finishing comes
        // before clearing the active record, and the orientation is unlocked last.
        DisposableEffect(Unit) {
            onDispose {
                service.finishAcquisition(recordRef)
                service.clearActiveRecord(recordRef)
                windowController.unlockOrientation()
            }
        }

        ScreenScaffold(
            modifier = Modifier.fillMaxSize()
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = innerPadding.calculateBottomPadding())
            ) {
                if (deviceConnectionState == DeviceConnectionState.Disconnected) {
                    // define action if no device is connected
                    if (boundDevice != null) {
                        // The bound-device locator is rendered inline, while the picker below runs
                        // inside its own nested Navigator seeded with the device types allowed for
                        // this record type.
                        LocateBoundDeviceScreen(recordRef.recordId).Content()
                        windowController.updateTitle(stringResource(Res.string.device_locator))
                    } else {
                        val startText = stringResource(Res.string.start)
                        Navigator(
                            LocateDeviceScreen(
                                allowedDeviceTypes(recordRef.type),
                                recordRef.recordId,
                                buttonText = startText,
                            ),
                        )
                        windowController.updateTitle(stringResource(Res.string.device_picker))
                    }
                    // if done, just exit screen
                    windowController.setCloseHandler(remember(service, this@RecordAcquisitionScreen) {
                        {
                            service.finishAcquisition(recordRef)
                            true
                        }
                    })
                } else {
                    // use assigned screens to manage connection
                    when (recordRef.type) {
                        RecordType.ECG_RECORD -> {
                            EcgAcquisitionScreen(recordRef).Content()
                        }

                        RecordType.ANESTHETIC_RECORD -> {
                            MonitorAcquisitionScreen(recordRef).Content()
                        }

                        RecordType.NIBP_RECORD -> {
                            NibpAcquisitionScreen(recordRef).Content()
                        }

                        // error throws IllegalStateException during composition, so an UNKNOWN
                        // record type never reaches the title logic.
                        RecordType.UNKNOWN -> {
                            error("Unknown record type: ${recordRef.type}")
                        }
                    }
                    // A non-blank reference code takes priority. Otherwise the title is built from
                    // species, device type and start time, for example species text Dog and device
                    // type named X give Dog_X_ followed by the formatted date.
                    val windowTitle = if (!recordAcquisition.record.refCode.isNullOrBlank()) {
                        recordAcquisition.record.refCode.toString()
                    } else {
                        buildWindowTitle(
                            acquisitionController?.deviceInfo,
                            recordAcquisition.species.value,
                            recordAcquisition.record.recordStart
                        )
                    }
                    windowController.updateTitle(windowTitle)
                    // The lambda is remembered without keys because it only flips the local flag,
                    // and returning false leaves opening the confirmation dialog to the code
                    // below.
                    windowController.setCloseHandler(remember {
                        {
                            showCloseConfirmation = true
                            false
                        }
                    })
                }
            }
        }

        if (isShowingDialog) {
            // The empty dismiss callback means outside taps and back presses do nothing; the
            // dialog goes away only when the connection state leaves the transitional phases.
            Dialog(onDismissRequest = {}) {
                val modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                    .padding(16.dp)
                // Only Connecting offers an action, which finishes the acquisition and closes the
                // window. The Connected and Disconnected branches are empty because
                // isShowingDialog is false for them, but they keep the when exhaustive.
                when (deviceConnectionState) {
                    is DeviceConnectionState.Connecting -> SimpleLoadingView(
                        modifier = modifier,
                        message = stringResource(Res.string.connecting_ellipsis),
                        style = MaterialTheme.typography.titleLarge,
                        action = {
                            finishAcquisitionAndCloseScreen(service, windowController)
                        }
                    )

                    is DeviceConnectionState.Disconnecting -> {
                        SimpleLoadingView(
                            modifier = modifier,
                            message = stringResource(Res.string.disconnecting_ellipsis),
                            style = MaterialTheme.typography.titleLarge
                        )
                    }

                    is DeviceConnectionState.Connected -> {}
                    DeviceConnectionState.Disconnected -> {}
                }
            }
        }

        // The flag is set by the connected-branch close handler and reset by onDismiss; confirming
        // finishes the acquisition and closes the window instead.
        if (showCloseConfirmation) {
            logger.d { "Showing finish acquisition confirmation dialog for record: ${recordRef.recordId}" }
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmation = false },
                onCloseScreen = {
                    logger.d { "User confirmed to finish acquisition and close screen for record: ${recordRef.recordId}" }
                    finishAcquisitionAndCloseScreen(service, windowController)
                }
            )
        }
    }

    // compose record title from device type and species name
    @Composable
    private fun buildWindowTitle(deviceInfo: DeviceInfo?, species: KnownSpecies, recordStart: Long): String =
        buildString {
            // If either deviceInfo or its deviceType is null, the device segment and its trailing
            // underscore are both left out, giving species_date.
            val deviceName = deviceInfo?.deviceType?.name
            append(stringResource(getSpeciesName(species)))
            append("_")
            if (deviceName != null) {
                append(deviceName)
                append("_")
            }
            append(formatAsDate(recordStart))
        }

    /**
     * Used by the Connecting dialog action and the confirmation dialog. The acquisition is
     * finished before the window is closed, and the dispose effect in Content calls
     * finishAcquisition again when the screen leaves composition.
     */
    internal fun finishAcquisitionAndCloseScreen(service: AcquisitionService, windowController: WindowController) {
        logger.d { "Finishing acquisition and closing screen for record: ${recordRef.recordId}" }
        service.finishAcquisition(recordRef)
        windowController.close()
    }
}
