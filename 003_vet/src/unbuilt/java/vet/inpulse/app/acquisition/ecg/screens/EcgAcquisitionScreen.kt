/*
 * Shows a live ECG acquisition for one record as a Voyager screen. It gets an
 * EcgAcquisitionViewModel for recordRef from Koin, collects the view model's flows into Compose
 * state, and passes them with callbacks to EcgAcquisitionView. The view sits inside an AppTheme
 * whose dark mode comes from the stored theme mode. User actions go back either to view model
 * methods or to local flags, which open one of three dialogs: close confirmation, power grid
 * frequency settings or patient info. Confirming close brings the root window to the front,
 * finishes the acquisition and then closes this window.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.update
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.ecg.views.EcgAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.utils.rememberIsInPipMode
import vet.inpulse.core.client.acquisition.persistence.RecordingState

/**
 * recordRef is the only state the screen object holds. It is both the Koin parameter for the view
 * model and the argument to finishAcquisition, so both act on the same record.
 */
class EcgAcquisitionScreen(private val recordRef: RecordRef) : Screen {

    @Composable
    override fun Content() {
        // The record is passed through parametersOf so that Koin builds the view model for this
        // particular record.
        val viewModel: EcgAcquisitionViewModel = koinInject { parametersOf(recordRef) }
        val acquisitionService: AcquisitionService = koinInject()
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current

        // collectAsState is called without an initial value, which requires StateFlows. Each
        // collection lasts while Content is in composition, and each new value recomposes the
        // screen.
        val heartRate by viewModel.heartRate.collectAsState()
        val ecgLeadOff by viewModel.ecgLeadOff.collectAsState()
        val ecgGain by viewModel.ecgGain.collectAsState()
        val ecgSpeed by viewModel.ecgSpeed.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val chartData by viewModel.selectedEcgChartData.collectAsState()
        val ecgLeads by viewModel.selectedEcgLeads.collectAsState()
        val ecgRecordingState by viewModel.ecgRecordingState.collectAsState()
        val ecgRecordedTime by viewModel.totalEcgRecordedTime.collectAsState()
        val deviceBattery by viewModel.battery.collectAsState()
        val canRecord by viewModel.canRecord.collectAsState()
        val ecgDataType by viewModel.ecgDataType.collectAsState()
        // isPlaying and isEcgSoundActive are mutable flows. The toggle callbacks below flip them
        // with update instead of calling a view model method.
        val isChartPlaying by viewModel.isPlaying.collectAsState()
        val ecgSoundActive by viewModel.isEcgSoundActive.collectAsState()
        val nominalSamplingRate by viewModel.nominalEcgSamplingRate.collectAsState()
        val isBeeping by viewModel.isBeeping.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.breed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        val krafiksWaveformViewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()
        val themeMode by viewModel.ecgAcquisitionThemeMode.collectAsState()
        val patientInfo by viewModel.ecgPatientInfoState.collectAsState()
        // Keyed on chartConfig, so each new config object rebuilds the derived showFps value.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }
        // This flag and the frequency dialog flag use plain remember, so they are lost if the
        // composition is recreated. openPatientInfoDialog uses rememberSaveable and is restored
        // from saved state.
        var showCloseConfirmation by remember { mutableStateOf(false) }
        var isShowingPowerGridFrequencySettingsDialog by remember { mutableStateOf(false) }
        // Closing through this controller hides the power grid frequency dialog
        val configurationDialogController = remember {
            DialogController { isShowingPowerGridFrequencySettingsDialog = false; true }
        }
        val systemDarkMode = isSystemInDarkTheme()
        // For example, SYSTEM with the device in dark theme gives true, while DARK and LIGHT
        // ignore the system setting. Both inputs are keys, so switching the system theme rebuilds
        // the value.
        val isDarkMode by remember(themeMode, systemDarkMode) {
            derivedStateOf {
                when (themeMode) {
                    ThemeMode.DARK -> true
                    ThemeMode.LIGHT -> false
                    ThemeMode.SYSTEM -> systemDarkMode
                }
            }
        }
        // windowController is nullable. When it is null, the PiP click and the close step of the
        // confirmation do nothing.
        val isInPip = rememberIsInPipMode()
        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }

        // This runs on every recomposition, setting an empty title with back navigation enabled.
        // currentOrThrow fails if no LocalTopBarState is provided above this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = "",
            backNavigationEnabled = true
        )

        // The dialogs sit inside the same AppTheme as the view, so they follow the resolved dark
        // mode too.
        AppTheme(isDarkMode) {
            // The record button reads ecgRecordingState as captured at this composition. From IDLE
            // it starts saving the ECG going forward, and from any other state it stops. Close,
            // frequency settings and patient info only raise local flags here, and the dialogs
            // below react to those flags.
            EcgAcquisitionView(
                modifier = Modifier.fillMaxSize(),
                chartData = chartData,
                chartDisplayConfig = chartConfig,
                debugData = debugData,
                totalEcgRecordedTime = ecgRecordedTime,
                isChartPlaying = isChartPlaying,
                ecgSoundActive = ecgSoundActive,
                isDarkMode = isDarkMode,
                ecgRecordingState = ecgRecordingState,
                heartRate = heartRate,
                connectionState = connectionState,
                deviceBattery = deviceBattery,
                onPlayChartAudio = { viewModel.playChartAudio() },
                ecgLeadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                ecgLeads = ecgLeads,
                ecgGain = ecgGain,
                ecgSpeed = ecgSpeed,
                species = species,
                speciesName = patientInfo.patient.species?.name,
                pacientName = patientInfo.patient.name,
                breed = breed?.name,
                canRecord = canRecord,
                isBeeping = isBeeping,
                showFps = showFps,
                krafiksWaveformViewInfo = krafiksWaveformViewInfo,
                isInPip = isInPip,
                ecgChartVerticalMillimeters = viewModel.ecgChartVerticalMillimeters,
                onPatientInfoClick = { openPatientInfoDialog = true },
                onWaveformViewInfoChange = { viewModel.updateKrafiksWaveformViewInfo(it) },
                onToggleChartPlaying = { viewModel.isPlaying.update { !it } },
                onExportEcgRecordClick = { viewModel.exportRecord() },
                onChartGuideLinesStateChange = { viewModel.setShowGuideLines(it) },
                onXAxisLabelsStateChange = { viewModel.setShowXAxisLabels(it) },
                onRecordEcgClick = { if (ecgRecordingState == RecordingState.IDLE) viewModel.startSavingForwardEcg() else viewModel.stopSavingForwardEcg() },
                onCloseClick = { showCloseConfirmation = true },
                onToggleEcgSound = { viewModel.isEcgSoundActive.update { !it } },
                onChartDisplayConfigChange = { viewModel.updateChartConfig(it) },
                onConfigFrequencyPickerDialogEvent = { isShowingPowerGridFrequencySettingsDialog = true },
                onPipModeClick = { windowController?.enterPipMode() }
            )
            // onConfirm first looks for a window whose screen is a RootScreen and brings it to the
            // front if found. It then finishes the acquisition for recordRef and closes this
            // window. With no RootScreen window, only the last two steps run. Dismissing only
            // lowers the flag.
            if (showCloseConfirmation) {
                FinishAndCloseAcquisitionDialog(
                    onDismiss = { showCloseConfirmation = false },
                    onConfirm = {
                        val rootWindow = windowManager.windows.value.firstOrNull { it.screen is RootScreen }
                        rootWindow?.let { windowManager.bringToFront(it.id) }
                        acquisitionService.finishAcquisition(recordRef)
                        windowController?.close()
                    },
                )
            }
            if (isShowingPowerGridFrequencySettingsDialog) {
                // Inside the dialog, LocalWindowController resolves to
                // configurationDialogController. Content there that closes its window controller
                // therefore hides this dialog instead of closing the acquisition window.
                CompositionLocalProvider(LocalWindowController provides configurationDialogController) {
                    Dialog(
                        onDismissRequest = { isShowingPowerGridFrequencySettingsDialog = false },
                        content = {
                            ConfigurationAppView()
                        }
                    )
                }
            }
            // The dialog reads the same ecgPatientInfoState that supplies the view's patient and
            // species names. Dismissing clears the saveable flag, so the dialog stays closed after
            // state restoration.
            if (openPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    weight = patientInfo.patient.weight,
                    age = patientInfo.patient.age,
                    petName = patientInfo.patient.name,
                    ownerName = patientInfo.patient.ownerName,
                    establishmentName = patientInfo.establishmentName,
                    examDate = patientInfo.examDateTime,
                    responsibleVet = patientInfo.responsibleVetName,
                    specie = patientInfo.patient.species,
                    breed = patientInfo.patient.breed,
                    onDismissRequest = { openPatientInfoDialog = false })
            }
        }
    }
}
