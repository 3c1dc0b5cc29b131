/*
 * Draws the ECG acquisition screen by reading a set of Compose state holders and passing their
 * current values, along with callbacks bound to the view model, into EcgAcquisitionView. The class
 * is built once with all its state and is then called as a composable through invoke, so each read
 * of a .value here makes that call recompose when the value changes. Two MutableState flags owned
 * by the caller, openPatientInfoDialog and showCloseConfirmation, are set by view callbacks and
 * read back below to show the patient info and close confirmation dialogs. Finishing from the
 * close dialog brings the root window forward, ends the acquisition for the screen's record, then
 * closes this window.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.ecg.viewModels.EcgPatientInfoState
import vet.inpulse.app.acquisition.ecg.views.EcgAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.settings.screens.PowerGridFrequencySettingsScreen
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Collaborators and state are held as constructor fields, so the caller decides where each State
 * comes from. windowController may be null, and then the picture-in-picture and window close
 * actions do nothing.
 */
internal class EcgAcquisitionScreenContent2(
    private val viewModel: EcgAcquisitionViewModel,
    private val configurationDialogController: DialogController,
    private val isInPiPMode: Boolean,
    private val openPatientInfoDialog: MutableState<Boolean>,
    private val recordingState: State<RecordingState>,
    private val windowController: WindowController?,
    private val windowManager: WindowManager,
    private val acquisitionService: AcquisitionService,
    private val acquisitionScreen: EcgAcquisitionScreen,
    private val selectedEcgChartData: State<List<OnlineEcgChartData>>,
    private val chartConfig: State<ChartSettingsData>,
    private val debugData: State<AcquisitionDebugData>,
    private val connectionState: State<DeviceConnectionState>,
    private val isSoundOn: State<Boolean>,
    private val isPlaying: State<Boolean>,
    private val darkMode: State<Boolean>,
    private val totalTime: State<String>,
    private val ecgLeadOff: State<EcgLeadOff>,
    private val ecgDataType: State<EcgDataType>,
    private val selectedEcgLeads: State<Set<EcgLead>>,
    private val battery: State<BatteryInfoModel>,
    private val ecgGain: State<EcgGain>,
    private val ecgSpeed: State<EcgSpeed>,
    private val heartRate: State<String>,
    private val species: State<KnownSpecies>,
    private val patientInfoState: State<EcgPatientInfoState>,
    private val breed: State<PatientBreed?>,
    private val canRecord: State<Boolean>,
    private val isBeeping: State<Boolean>,
    private val showFps: State<Boolean>,
    private val krafiksWaveformViewInfo: State<SizeAndDensity>,
    private val showCloseConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Arguments are positional, so their order must match the EcgAcquisitionView parameter
        // list exactly; many share a type (Boolean, String), and a swap would still compile. The
        // play and sound toggles flip the view model's flows with update, which computes the new
        // value from the current one in a single step.
        EcgAcquisitionView(
            Modifier.fillMaxSize(),
            selectedEcgChartData.value,
            chartConfig.value,
            debugData.value,
            totalTime.value,
            isPlaying.value,
            isSoundOn.value,
            darkMode.value,
            recordingState.value,
            heartRate.value,
            connectionState.value,
            battery.value,
            viewModel::reconnectDevice,
            ecgLeadOff.value,
            ecgDataType.value,
            selectedEcgLeads.value,
            ecgGain.value,
            ecgSpeed.value,
            species.value,
            patientInfoState.value.patient.species?.name,
            patientInfoState.value.patient.name,
            breed.value?.name,
            canRecord.value,
            isBeeping.value,
            showFps.value,
            viewModel.ecgChartVerticalMillimeters,
            krafiksWaveformViewInfo.value,
            isInPiPMode,
            { openPatientInfoDialog.value = true },
            viewModel::setEcgGain,
            viewModel::setEcgSpeed,
            viewModel::setEcgDataType,
            { viewModel.isPlaying.update { !it } },
            viewModel::toggleFullScreenAcquisition,
            {
                // Starts recording when idle, otherwise stops it
                if (recordingState.value == RecordingState.IDLE) {
                    viewModel.startSavingForwardEcg()
                } else {
                    // Any state other than IDLE leads here, so every non-idle recording state is
                    // treated as recording in progress.
                    viewModel.stopSavingForwardEcg()
                }
            },
            remember { { showCloseConfirmation.value = true } },
            { viewModel.isEcgSoundActive.update { !it } },
            viewModel::toggleEcgLead,
            configurationDialogController::open,
            { windowController?.setPipMode(true) },
        )

        // The dialog is composed only while the flag is true. Dismissing it resets the flag
        // through a remembered lambda, so the same lambda instance is passed on each
        // recomposition.
        if (showCloseConfirmation.value) {
            FinishAndCloseAcquisitionDialog(
                remember { { showCloseConfirmation.value = false } },
                {
                    // Takes the first open window whose screen is a RootScreen. If none is open,
                    // nothing is brought forward, and finishing still goes ahead.
                    val rootScreen = windowManager.windows.value.firstOrNull { it.screen is RootScreen }
                    if (rootScreen != null) {
                        windowManager.bringToFront(rootScreen.id)
                    }
                    // The acquisition is finished before this window closes, using the record
                    // reference held by the owning screen.
                    acquisitionService.finishAcquisition(acquisitionScreen.recordRef)
                    windowController?.close()
                },
            )
        }

        // Composed on every call with the same controller that the view's configuration callback
        // opens. The content height is capped at 280 dp.
        ScreenDialogWithController(
            configurationDialogController,
            PowerGridFrequencySettingsScreen(),
            Modifier.heightIn(max = 280.dp),
        )

        if (openPatientInfoDialog.value) {
            // Patient fields come from the same patientInfoState that the main view reads.
            // Dismissing clears the flag, so the next recomposition drops the dialog.
            AcquisitionPatientInfoDialogView(
                patientInfoState.value.patient.weight,
                patientInfoState.value.patient.age,
                patientInfoState.value.patient.name,
                patientInfoState.value.patient.ownerName,
                patientInfoState.value.establishmentName,
                patientInfoState.value.examDateTime,
                patientInfoState.value.responsibleVetName,
                patientInfoState.value.patient.species,
                patientInfoState.value.patient.breed,
                onDismiss = { openPatientInfoDialog.value = false },
            )
        }
    }
}
