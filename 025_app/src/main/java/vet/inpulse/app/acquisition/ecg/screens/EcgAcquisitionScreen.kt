/*
 * Shows the live ECG acquisition for one record and wires it to the view models that feed it. Two
 * view models are resolved for the same record: the ECG view model, obtained through Koin, and the
 * acquisition view model, obtained from the acquisition service. Their state flows are collected
 * into Compose state and passed, with callbacks back into both view models, into one stateless
 * view. Dialog visibility lives in local composable state. A launched effect ties
 * picture-in-picture to the device connection, and finishing moves focus to the root window before
 * the acquisition window closes.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import kotlinx.coroutines.flow.update

import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.app.acquisition.ecg.views.EcgAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.settings.screens.PowerGridFrequencySettingsScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.utils.rememberIsInPipMode
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode

/**
 * The record reference is the only constructor input, and both view models are looked up with it,
 * so every value shown belongs to that one record.
 */
class EcgAcquisitionScreen(
    private val recordRef: RecordRef,
) : Screen {

    @Composable
    override fun Content() {
        // The record reference goes to Koin as an injection parameter, so the ECG view model is
        // built for this record rather than shared across records.
        val ecgAcquisitionVm = koinInject<EcgAcquisitionViewModel>(parameters = { parametersOf(recordRef) })
        val acquisitionService: AcquisitionService = koinInject()
        // The acquisition-wide state (device, battery, chart settings, patient species) belongs
        // to the record's acquisition view model, which also drives the ECG part.
        val acquisitionVm = remember(recordRef) { acquisitionService.getAcquisitionViewModel(recordRef) }
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current

        // Each collectAsState subscribes while this composable is in composition, and any emission
        // recomposes the screen with the new value.
        val heartRate by ecgAcquisitionVm.heartRate.collectAsState()
        val ecgLeadOff by ecgAcquisitionVm.ecgLeadOff.collectAsState()
        val ecgGain by ecgAcquisitionVm.ecgGain.collectAsState()
        val ecgSpeed by ecgAcquisitionVm.ecgSpeed.collectAsState()
        val deviceConnectionState by acquisitionVm.connectionState.collectAsState()
        val selectedEcgChartData by ecgAcquisitionVm.selectedEcgChartData.collectAsState()
        val selectedEcgLeads by ecgAcquisitionVm.selectedEcgLeads.collectAsState()
        val recordingState by ecgAcquisitionVm.ecgRecordingState.collectAsState()
        val recordedTime by ecgAcquisitionVm.totalEcgRecordedTime.collectAsState()
        val batteryPercent by acquisitionVm.battery.collectAsState()
        val canRecord by acquisitionVm.canRecord.collectAsState()
        val ecgDataType by ecgAcquisitionVm.ecgDataType.collectAsState()
        val isPlaying by ecgAcquisitionVm.isPlaying.collectAsState()
        val isEcgSoundOn by ecgAcquisitionVm.isEcgSoundActive.collectAsState()
        val nominalSamplingRate by ecgAcquisitionVm.nominalEcgSamplingRate.collectAsState()
        val isBeeping by ecgAcquisitionVm.isBeeping.collectAsState()
        val chartConfig by acquisitionVm.chartConfig.collectAsState()
        val species by acquisitionVm.species.collectAsState()
        val breed by ecgAcquisitionVm.breed.collectAsState()
        val debugData by ecgAcquisitionVm.debugData.collectAsState()
        val krafiksWaveformViewInfo by acquisitionVm.krafiksWaveformViewInfo.collectAsState()
        val ecgThemeMode by ecgAcquisitionVm.ecgAcquisitionThemeMode.collectAsState()
        val patientState by ecgAcquisitionVm.ecgPatientInfoState.collectAsState()
        val isSimulation by acquisitionVm.isSimulation.collectAsState()
        val keepBarsAlwaysVisible by acquisitionVm.keepBarsAlwaysVisible.collectAsState()

        // The key on chartConfig makes the derived state be rebuilt whenever a new config object
        // arrives, so only the FPS flag is read from it.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }
        // Plain remember keeps this flag only while the composable stays in composition, unlike
        // the patient dialog flag below, which is saveable.
        var showCloseAcquisitionDialog by remember { mutableStateOf(false) }
        val configurationDialogController = rememberDialogController()
        val systemDarkTheme = isSystemInDarkTheme()
        // Both the stored mode and the system setting are keys, so a system theme change
        // recomputes the result. For example, SYSTEM with a dark system gives true, and LIGHT
        // gives false whatever the system does.
        val darkTheme by remember(ecgThemeMode, systemDarkTheme) {
            derivedStateOf {
                when (ecgThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemDarkTheme
                }
            }
        }
        // rememberSaveable keeps the patient dialog open across activity recreation.
        var showPatientInfoDialog by rememberSaveable { mutableStateOf(false) }
        val inPip = rememberIsInPipMode()
        // The effect restarts whenever the connection state or the picture-in-picture flag
        // changes, so a disconnect that happens while already in picture-in-picture is still
        // handled.
        LaunchedEffect(deviceConnectionState, inPip) {
            pipModeEffect(inPip, windowController, deviceConnectionState)
        }

        // currentOrThrow fails if no top bar state is provided above this screen. The call runs on
        // every composition and keeps the app top bar hidden.
        val topBarState = LocalTopBarState.currentOrThrow
        topBarState.properties(
            title = "",
            hideTopBar = true,
        )

        // The dialogs are placed inside the same AppTheme as the view, so they follow the ECG
        // screen's own light or dark choice rather than the app theme.
        AppTheme(darkTheme = darkTheme) {
            // Null debug data falls back to the empty instance and a null species falls back to
            // UNKNOWN, so the view never receives null for either.
            EcgAcquisitionView(
                modifier = Modifier.fillMaxSize(),
                chartData = selectedEcgChartData,
                chartConfig = chartConfig,
                debugData = debugData ?: AcquisitionDebugData.empty,
                totalTime = recordedTime,
                isPlaying = isPlaying,
                isSoundOn = isEcgSoundOn,
                isDarkMode = darkTheme,
                recordingState = recordingState,
                heartRate = heartRate,
                connectionState = deviceConnectionState,
                batteryInfo = batteryPercent,
                ecgLeadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                selectedLeads = selectedEcgLeads,
                ecgGain = ecgGain,
                ecgSpeed = ecgSpeed,
                species = species ?: KnownSpecies.UNKNOWN,
                customSpeciesName = patientState.patient.species?.name,
                patientName = patientState.patient.name,
                breed = breed?.name,
                canRecord = canRecord,
                isBeeping = isBeeping,
                showFps = showFps,
                ecgChartVerticalMillimeters = ecgAcquisitionVm.ecgChartVerticalMillimeters,
                viewInfo = krafiksWaveformViewInfo,
                isInPiPMode = inPip,
                isSimulation = isSimulation,
                keepBarsAlwaysVisible = keepBarsAlwaysVisible,
                onToggleDarkMode = ecgAcquisitionVm::toggleEcgAcquisitionThemeMode,
                onOpenPatientInfoRequest = {
                    showPatientInfoDialog = true
                },
                onSelectedLeadsChanged = ecgAcquisitionVm::setSelectedLeads,
                onPlayPauseAction = remember(ecgAcquisitionVm) { { ecgAcquisitionVm.isPlaying.update { isPlaying -> !isPlaying } } },
                onRecordRequest = remember(ecgAcquisitionVm, recordingState) {
                    {
                        // recordingState is captured when the lambda is built, and it is a key of
                        // the surrounding remember so the lambda is rebuilt on each state change.
                        // Without that key it would keep seeing an old state. Any state other than
                        // IDLE stops saving.
                        if (recordingState == RecordingState.IDLE) {
                            ecgAcquisitionVm.startSavingForwardEcg()
                        } else {
                            ecgAcquisitionVm.stopSavingForwardEcg()
                        }
                    }
                },
                onToggleSound = remember(ecgAcquisitionVm) { { ecgAcquisitionVm.isEcgSoundActive.update { !it } } },
                onFinishAcquisitionRequest = { showCloseAcquisitionDialog = true },
                onSaveBack = ecgAcquisitionVm::saveBackEcg,
                onChangeFilter = configurationDialogController::open,
                onEcgSpeedSelected = ecgAcquisitionVm::changeEcgSpeed,
                onEcgGainSelected = ecgAcquisitionVm::changeEcgGain,
                onWaveformViewInfoChanged = acquisitionVm::updateKrafiksWaveformViewInfo,
                enterPipModeRequest = {
                    windowController?.setPipMode(true)
                }
            )

            // The finish dialog is only composed while its flag is set, and dismissing it clears
            // the flag.
            if (showCloseAcquisitionDialog) {
                FinishAndCloseAcquisitionDialog(
                    onDismissRequest = { showCloseAcquisitionDialog = false },
                    onFinishAcquisitionRequest = {
                        val rootWindowRef = windowManager.windows.value.find { it.screen is RootScreen }
                        if (rootWindowRef != null) {
                            // The first window whose screen is a RootScreen is brought forward
                            // before the acquisition is finished and this window is closed. If no
                            // such window exists, the acquisition is still finished and the window
                            // is closed.
                            windowManager.bringToFront(rootWindowRef.id)
                        }
                        acquisitionService.finishAcquisition(recordRef)
                        windowController?.close()
                    }
                )
            }

            // The power grid frequency settings screen is shown through the controller that
            // onChangeFilter opens, with its height capped at 280 dp.
            ScreenDialogWithController(
                controller = configurationDialogController,
                screen = PowerGridFrequencySettingsScreen(),
                modifier = Modifier.heightIn(max = 280.dp)
            )

            // All fields come from the current patient info state, so the dialog shows whatever
            // that state holds at the moment of composition.
            if (showPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    patientWeight = patientState.patient.weight,
                    patientAge = patientState.patient.age,
                    patientName = patientState.patient.name,
                    patientOwnerName = patientState.patient.ownerName,
                    establishmentName = patientState.establishmentName,
                    examDateTime = patientState.examDateTime,
                    responsibleVetName = patientState.responsibleVetName,
                    species = patientState.patient.species,
                    breed = patientState.patient.breed,
                    onDismissRequest = { showPatientInfoDialog = false },
                )
            }
        }
    }
}

/**
 * A window in picture-in-picture only makes sense while the device streams: when the device is
 * no longer connected, the window leaves picture-in-picture.
 */
private fun pipModeEffect(
    inPip: Boolean,
    windowController: WindowController?,
    connectionState: DeviceConnectionState,
) {
    // Only the Connected state leaves the mode untouched, and every other connection state turns
    // picture-in-picture off. With a null window controller, nothing happens.
    if (inPip && connectionState !is DeviceConnectionState.Connected) {
        windowController?.setPipMode(false)
    }
}
