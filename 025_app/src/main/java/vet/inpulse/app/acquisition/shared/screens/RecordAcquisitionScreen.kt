/*
 * Hosts the acquisition of one record. It looks up the record's acquisition handler, then shows a
 * device locator while the device is disconnected, or else the acquisition screen for the record
 * type. Connection state, controller state and the bound device from preferences are collected as
 * Compose state, so each change recomposes and picks the branch again. The window controller is
 * driven from here: orientation is locked to landscape while not disconnected and unlocked on
 * dispose, the title follows the branch, and the close handler either finishes the acquisition at
 * once or asks for confirmation. Connecting and disconnecting show a modal progress dialog, and
 * connecting can be cancelled, which finishes the acquisition and closes the window.
 */
package vet.inpulse.app.acquisition.shared.screens

import zalnenex.app.generated.resources.cancel
import vet.inpulse.app.devicePicker.viewModels.bps
import vet.inpulse.app.devicePicker.viewModels.ecgs
import vet.inpulse.app.devicePicker.viewModels.monitors
import vet.inpulse.app.acquisition.appAcquisitionLogModule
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
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connecting_ellipsis
import zalnenex.app.generated.resources.device_locator
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.disconnecting_ellipsis
import zalnenex.app.generated.resources.start

import java.io.Serializable

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.acquisition.ecg.screens.EcgAcquisitionScreen
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionScreen
import vet.inpulse.app.acquisition.nibp.screens.NibpAcquisitionScreen
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.devicePicker.screens.DeviceValidator
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
import vet.inpulse.app.LocalWindowController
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
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.shared.utils.formatAsDate

/**
 * Screen for the record named by recordRef; the private validator built from this instance limits
 * which device types the locators accept.
 */
class RecordAcquisitionScreen(
    override val recordRef: RecordRef,
) : Screen, AcquisitionScreen {

    @Composable
    override fun Content() {
        val acquisitionService = koinInject<AcquisitionService>()
        // Content returns without drawing anything when the service has no handler for this
        // record, so all state and effects below need that handler to exist.
        val recordAcquisition = acquisitionService.getAcquisitionHandler(recordRef) ?: return

        val locateDeviceEventBus = koinInject<LocateDeviceEventBus>()
        val appPreferences = koinInject<AppPreferences>()
        val windowController = LocalWindowController.currentOrThrow
        val deviceConnectionState by recordAcquisition.connectionState.collectAsState()
        val deviceState by recordAcquisition.acquisitionController.collectAsState()
        // A non-null bound device makes the disconnected branch use LocateBoundDeviceScreen
        // instead of the general picker.
        val persistedDeviceInfo by appPreferences.boundDevice.collectAsState()

        // Keyed on the connection state, so the derived value is rebuilt for each state; it is
        // true for states such as Connecting or Disconnecting and false for Connected and
        // Disconnected.
        val isShowingDialog by remember(deviceConnectionState) {
            derivedStateOf {
                deviceConnectionState !is DeviceConnectionState.Connected && deviceConnectionState !is DeviceConnectionState.Disconnected
            }
        }
        var showCloseConfirmation by remember { mutableStateOf(false) }

        // The orientation lock is reapplied on every recomposition outside Disconnected; the
        // constant key means maximize runs once while this branch stays composed, and again if the
        // branch leaves and comes back.
        if (deviceConnectionState != DeviceConnectionState.Disconnected) {
            windowController.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)
            LaunchedEffect("maximizeOrFullscreen") {
                windowController.maximize()
            }
        }

        // With a Unit key the unlock runs only when the screen leaves the composition, undoing the
        // landscape lock above.
        DisposableEffect(Unit) {
            onDispose {
                windowController.unlockOrientation()
            }
        }

        ScreenScaffold(Modifier.fillMaxSize()) {
            // A device picked in the locator starts the acquisition of this record.
            LaunchedEffect(locateDeviceEventBus) {
                // Keyed on the bus, so collection restarts only if a different bus instance is
                // injected, and it is cancelled when the scaffold content leaves the composition.
                RecordAcquisitionEventCollector(locateDeviceEventBus, this@RecordAcquisitionScreen, acquisitionService).collect()
            }

            // The bottom padding comes from the scaffold's padding values, so content is not drawn
            // under the bottom area the scaffold reserves.
            Box(
                Modifier.fillMaxSize()
                    .padding(bottom = it.calculateBottomPadding()),
                contentAlignment = Alignment.TopStart
            ) {

                // The locator is hosted in its own nested Navigator, and the window title names
                // whichever locator is shown.
                if (deviceConnectionState == DeviceConnectionState.Disconnected) {
                    when {
                        persistedDeviceInfo != null -> {
                            val screen = LocateBoundDeviceScreen(
                                recordRef.recordId,
                                deviceValidator
                            )
                            Navigator(screen)
                            windowController.updateTitle(stringResource(Res.string.device_locator))
                        }

                        else -> {
                            val screen = LocateDeviceScreen(
                                recordRef.recordId,
                                stringResource(Res.string.start),
                                deviceValidator
                            )
                            Navigator(screen)
                            windowController.updateTitle(stringResource(Res.string.device_picker))
                        }
                    }

                    // Returning true lets the window close, after finishing the acquisition,
                    // because nothing has been recorded from a device yet in this state.
                    windowController.closeHandler = {
                        acquisitionService.finishAcquisition(recordRef)
                        true
                    }

                } else {
                    // Every RecordType is handled; UNKNOWN throws IllegalStateException through
                    // error, so only the three known types reach an acquisition screen.
                    when (recordRef.type) {
                        RecordType.ECG_RECORD -> EcgAcquisitionScreen(recordRef).Content()
                        RecordType.ANESTHETIC_RECORD -> MonitorAcquisitionScreen(recordRef).Content()
                        RecordType.NIBP_RECORD -> NibpAcquisitionScreen(recordRef).Content()
                        RecordType.UNKNOWN -> error("Unknown record type: ${recordRef.type}")
                    }
                    // A non-blank refCode is used as the title. A null or blank one falls back to
                    // species, device type and start date, for example species name, "_", device
                    // type name, "_", formatted date when a device is known.
                    windowController.updateTitle(
                        recordAcquisition.record.refCode.takeUnless { it.isNullOrBlank() } ?: buildWindowTitle(
                            deviceState?.deviceInfo,
                            recordAcquisition.species.value as KnownSpecies,
                            recordAcquisition.record.recordStart
                        )
                    )
                    // Returning false keeps the window open and raises the confirmation dialog, so
                    // the acquisition is finished only once the user confirms.
                    windowController.closeHandler = {
                        showCloseConfirmation = true
                        false
                    }
                }
            }
        }


        if (isShowingDialog) {
            // Dismissing does nothing, so the dialog stays until the connection state leaves
            // Connecting or Disconnecting.
            Dialog(onDismissRequest = { /* no-op */ }) {
                val dialogModifier = Modifier.clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                    .padding(16.dp)

                // The Connected and Disconnected branches are not reached while isShowingDialog is
                // true, but they keep the when exhaustive.
                when (deviceConnectionState) {
                    is DeviceConnectionState.Connected, DeviceConnectionState.Disconnected -> {
                        // do nothing
                    }

                    is DeviceConnectionState.Disconnecting -> SimpleLoadingView(
                        dialogModifier,
                        stringResource(Res.string.disconnecting_ellipsis),
                        MaterialTheme.typography.titleLarge
                    )

                    is DeviceConnectionState.Connecting -> SimpleLoadingView(
                        dialogModifier,
                        stringResource(Res.string.connecting_ellipsis),
                        MaterialTheme.typography.titleLarge,
                        dangerButtonMessage = stringResource(Res.string.cancel),
                        dangerButtonAction = { finishAcquisitionAndCloseScreen(acquisitionService, windowController) }
                    )
                }
            }
        }

        if (showCloseConfirmation) {
            logger.d { "Showing finish acquisition confirmation dialog for record: ${recordRef.recordId}" }
            FinishAndCloseAcquisitionDialog(
                onDismissRequest = { showCloseConfirmation = false },
                onFinishAcquisitionRequest = {
                    logger.d { "User confirmed to finish acquisition and close screen for record: ${recordRef.recordId}" }
                    finishAcquisitionAndCloseScreen(acquisitionService, windowController)
                },
            )
        }
    }

    /**
     * Composable because the species name is read through stringResource.
     */
    @Composable
    private fun buildWindowTitle(
        deviceInfo: DeviceInfo?,
        species: KnownSpecies,
        recordStart: Long,
    ): String = buildString {
        val deviceName = deviceInfo?.deviceType?.name
        append(stringResource(species.getSpeciesName()))
        append("_")
        append(deviceName)
        // The separator after the device name is added only when a device type name exists.
        if (deviceName != null) append("_")
        append(recordStart.formatAsDate())
    }

    /**
     * Finishes the acquisition before closing the window. It is used by both the Connecting cancel
     * button and the confirmed finish dialog.
     */
    private fun finishAcquisitionAndCloseScreen(
        acquisitionService: AcquisitionService,
        windowController: WindowController
    ) {
        logger.d { "Finishing acquisition and closing screen for record: ${recordRef.recordId}" }
        acquisitionService.finishAcquisition(recordRef)
        windowController.close()
    }

    /**
     * Maps the record type to the device types the locator may accept. The set is computed once,
     * when the validator is built from the screen's recordRef, and does not follow later changes.
     */
    private class RecordDeviceValidator(
        screen: RecordAcquisitionScreen
    ) : DeviceValidator, Serializable {
        private val allowedDeviceTypes = when (screen.recordRef.type) {
            RecordType.ECG_RECORD -> monitors + ecgs
            RecordType.ANESTHETIC_RECORD -> monitors
            RecordType.NIBP_RECORD -> monitors + bps
            // UNKNOWN allows every device type.
            RecordType.UNKNOWN -> DeviceType.all()
        }

        override fun deviceTypeIsValid(deviceType: DeviceType): Boolean =
            allowedDeviceTypes.contains(deviceType)
    }

    /**
     * Built while the screen is constructed and passed to both locator screens; recordRef is a
     * constructor property, so it is already set when the validator reads its type.
     */
    private val deviceValidator = RecordDeviceValidator(this)
}

/**
 * File-level logger for this screen. Messages are given as lambdas, so their strings are built
 * only when the logger uses them.
 */
private val logger = appAcquisitionLogModule.getLogger("RecordAcquisitionScreen")
