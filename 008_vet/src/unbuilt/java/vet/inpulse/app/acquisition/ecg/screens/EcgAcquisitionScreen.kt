/*
 * Shows a live ECG acquisition screen for one record. It injects a view model built for
 * `recordRef` and the shared acquisition service, collects the view model's flows into Compose
 * state, and passes them with callbacks to `ecgAcquisitionScreenContent` inside `AppTheme`. The
 * chosen theme mode and the system theme decide dark or light mode, and picture-in-picture mode
 * decides screen orientation. Two dialogs are driven by local flags: a close confirmation that
 * finishes the acquisition and pops the back stack, and a patient info dialog fed from the patient
 * info state.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.ScreenOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.utils.rememberIsInPipMode

/**
 * Navigation screen that holds only `recordRef`, which is used twice: as the Koin parameter for
 * the view model and as the record finished when the user confirms closing.
 */
class EcgAcquisitionScreen(
    internal val recordRef: RecordRef
) : Screen {

    @Composable
    override fun Content() {
        // `parametersOf(recordRef)` hands the record reference to the view model's Koin
        // definition, so the injected view model is tied to this record.
        val viewModel = koinInject<EcgAcquisitionViewModel> { parametersOf(recordRef) }
        val acquisitionService = koinInject<AcquisitionService>()

        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current

        // Each `collectAsState` subscribes while `Content` is in composition, and any new value
        // recomposes `Content` and the content call below.
        val heartRate by viewModel.heartRate.collectAsState()
        val ecgLeadOff by viewModel.ecgLeadOff.collectAsState()
        val ecgGain by viewModel.ecgGain.collectAsState()
        val ecgSpeed by viewModel.ecgSpeed.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val selectedEcgChartData by viewModel.selectedEcgChartData.collectAsState()
        val selectedEcgLeads by viewModel.selectedEcgLeads.collectAsState()
        val recordingState by viewModel.ecgRecordingState.collectAsState()
        val totalTime by viewModel.totalEcgRecordedTime.collectAsState()
        val battery by viewModel.battery.collectAsState()
        val canRecord by viewModel.canRecord.collectAsState()
        val ecgDataType by viewModel.ecgDataType.collectAsState()
        // `isPlaying()`, `isEcgSoundActive()` and `isBeeping()` are called again on every
        // recomposition. `collectAsState` restarts collection whenever the returned flow object
        // differs from the previous one.
        val isPlaying by viewModel.isPlaying().collectAsState()
        val isSoundOn by viewModel.isEcgSoundActive().collectAsState()
        val nominalSamplingRate by viewModel.nominalEcgSamplingRate.collectAsState()
        val isBeeping by viewModel.isBeeping().collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.breed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        val krafiksWaveformViewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()
        val ecgAcquisitionThemeMode by viewModel.ecgAcquisitionThemeMode.collectAsState()

        val patientInfoState by viewModel.ecgPatientInfoState.collectAsState()

        // Keyed on `chartConfig`, so a new config rebuilds the derived state. Readers of `showFps`
        // only see a change when the flag itself differs.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }

        var showCloseConfirmation by remember { mutableStateOf(false) }

        // Dialog controllers
        val configurationDialogController = rememberDialogController()

        // Read during composition, so a system theme switch recomposes here and re-keys the
        // `darkMode` state below.
        val systemIsDarkTheme = isSystemInDarkTheme()

        // Derived states
        val darkMode by remember(ecgAcquisitionThemeMode, systemIsDarkTheme) {
            // The explicit modes ignore the system setting. For example, `LIGHT` gives false even
            // on a dark system, while `SYSTEM` on a dark system gives true.
            derivedStateOf {
                when (ecgAcquisitionThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }


        // The result keys the orientation effect below, so entering or leaving picture-in-picture
        // reissues the orientation.
        val isPiPMode = rememberIsInPipMode()

        // Switch to landscape when in PiP mode, back to portrait otherwise
        LaunchedEffect(connectionState, isPiPMode) {
            // Runs again whenever `connectionState` or `isPiPMode` changes, so a connection change
            // also reasserts the orientation. For example, leaving picture-in-picture sets
            // `PORTRAIT`.
            windowController.setScreenOrientation(intent = when {
                isPiPMode -> ScreenOrientation.LANDSCAPE
                else -> ScreenOrientation.PORTRAIT
            })
        }

        // Set the topbar properties
        LocalTopBarState.currentOrThrow.properties("", true)


        // Main content
        AppTheme(darkTheme = darkMode) {

            // Passes `this` as the screen. `ecgChartData` and `monitorData` both receive
            // `selectedEcgChartData`. `writeData` prints each value to standard output before
            // forwarding it to the view model.
            ecgAcquisitionScreenContent(
                showConfigurationDialog = { configurationDialogController.show() },
                isInPiPMode = isPiPMode,
                showPatientInfoDialog = { openPatientInfoDialog = true },
                recordingState = recordingState,
                navigateBack = { windowController.popBackStack() },
                writeData = {
                    println("Write: $it")
                    viewModel.writeData(it)
                },
                acquisitionService = acquisitionService,
                screen = this,
                ecgChartData = selectedEcgChartData,
                chartConfiguration = chartConfig,
                updateMonitorData = viewModel::updateMonitorData,
                debugData = debugData,
                monitorData = selectedEcgChartData,
                connectionState = connectionState,
                isSoundActive = isSoundOn,
                toggleSound = viewModel::toggleEcgSound,
                isPlaying = isPlaying,
                darkMode = darkMode,
                totalEcgRecordedTime = totalTime,
                leadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                selectedLeads = selectedEcgLeads,
                battery = battery,
                gain = ecgGain,
                speed = ecgSpeed,
                heartRate = heartRate,
                species = species,
                patientInfo = patientInfoState,
                breed = breed,
                canRecord = canRecord,
                leadName = { viewModel.ecgLeadName(it) },
                isBeeping = isBeeping,
                chartShowFps = showFps,
                krafiksWaveformViewInfo = krafiksWaveformViewInfo,
                openCloseConfirmation = { showCloseConfirmation = true }
            )

            // The close action only asks; finishing and leaving happen once the user confirms.
            if (showCloseConfirmation) {
                // Confirming calls `finishAcquisition` with this screen's `recordRef` before
                // popping the back stack. Dismissing only clears the flag and leaves the
                // acquisition running.
                FinishAndCloseAcquisitionDialog(
                    onDismissRequest = { showCloseConfirmation = false },
                    onFinishAcquisitionRequest = {
                        acquisitionService.finishAcquisition(recordRef)
                        windowController.popBackStack()
                    }
                )
            }

            // The dialog reads the current `patientInfoState`, so its fields follow new emissions
            // while it is open. Dismissing clears the saveable flag.
            if (openPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    patientWeight = patientInfoState.patient.weight,
                    patientAge = patientInfoState.patient.age,
                    patientName = patientInfoState.patient.name,
                    patientOwnerName = patientInfoState.patient.ownerName,
                    establishmentName = patientInfoState.establishmentName,
                    examDateTime = patientInfoState.examDateTime,
                    responsibleVetName = patientInfoState.responsibleVetName,
                    species = patientInfoState.patient.species,
                    breed = patientInfoState.patient.breed,
                    onDismissRequest = { openPatientInfoDialog = false },
                )
            }
        }
    }
}
