/*
 * Renders the ECG acquisition screen by reading a set of Compose State holders and passing their
 * current values, together with callbacks, into EcgAcquisitionView. Up to three dialogs can be
 * drawn on top of that view. The class is built with the view model, window handles and state
 * objects, and its invoke is called as a composable, where reading each State value subscribes the
 * composition to it. User actions call view model methods, flip the view model's flows, or set
 * MutableState flags shared with the creator, and those flags decide which dialogs appear on the
 * next recomposition.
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

import cafe.adriel.voyager.core.screen.Screen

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
 * Keeps no state of its own: every displayed value and dialog flag lives in the State and
 * MutableState objects passed in, so the caller keeps them across recompositions and can read or
 * reset them too.
 */
internal class EcgAcquisitionContentLambda(
    private val viewModel: EcgAcquisitionViewModel,
    private val isInPiPMode: Boolean,
    private val openPatientInfoDialog: MutableState<Boolean>,
    private val recordingState: State<RecordingState>,
    private val windowController: WindowController?,
    private val windowManager: WindowManager,
    private val acquisitionService: AcquisitionService,
    private val screen: EcgAcquisitionScreen,
    private val configurationDialogController: DialogController,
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
    private val breed: State<PatientBreed>,
    private val canRecord: State<Boolean>,
    private val isBeeping: State<Boolean>,
    private val showFps: State<Boolean>,
    private val krafiksWaveformViewInfo: State<SizeAndDensity>,
    private val showCloseConfirmation: MutableState<Boolean>,
    private val isShowingPowerGridFrequencySettingsDialog: MutableState<Boolean>
) {
    // Reads all State values before emitting anything, so a change in any of them recomposes this
    // function and the view receives a fresh snapshot; the dialogs are emitted after the view, so
    // they draw above it.
    @Composable
    operator fun invoke() {
        val modifier = Modifier.fillMaxSize()
        val chartData = selectedEcgChartData.value
        val config = chartConfig.value
        val debug = debugData.value
        val state = connectionState.value
        val sound = isSoundOn.value
        val playing = isPlaying.value
        val darkMode = darkMode.value
        val totalTime = totalTime.value
        val leadOff = ecgLeadOff.value
        val type = ecgDataType.value
        val leads = selectedEcgLeads.value
        val battery = battery.value
        val ecgGain = ecgGain.value
        val ecgSpeed = ecgSpeed.value
        val recording = recordingState.value
        val heartRate = heartRate.value
        val species = species.value
        val patientSpecies = patientInfoState.value.patient.species
        // The species name comes from the patient info rather than from the species State read
        // above; a patient with no species passes null on.
        val speciesName = if (patientSpecies != null) patientSpecies.name else null
        val patientName = patientInfoState.value.patient.name
        val breed = breed.value
        val breedName = if (breed != null) breed.name else null
        val canRecord = canRecord.value
        val isBeeping = isBeeping.value
        val showFps = showFps.value
        // Read from the view model property on each recomposition rather than from one of the
        // State parameters.
        val ecgChartVerticalMillimeters = viewModel.ecgChartVerticalMillimeters
        val krakifsViewInfo = krafiksWaveformViewInfo.value
        // remember keyed on viewModel keeps the same lambda instance across recompositions while
        // the view model stays the same, so the view is not handed a new callback each time; a
        // different view model yields new lambdas.
        val onLeadSelectionChange = remember(viewModel) { { leads: Set<EcgLead> ->
            viewModel.changeDisplayedLead(leads)
        } }
        val onEcgSpeedChange = remember(viewModel) { { speed: EcgSpeed ->
            viewModel.updateEcgSpeed(speed)
        } }
        val onEcgGainChanged = remember(viewModel) { { gain: EcgGain ->
            viewModel.updateEcgGain(gain)
        } }
        val onEcgDataTypeSelected = remember(viewModel) { { dataType: EcgDataType ->
            viewModel.selectEcgDataType(dataType)
        } }
        // Same caching for the parameterless start-sweep and reconnect actions, unlike the inline
        // callbacks below, which are recreated on every recomposition.
        val onStartSweepSelected = remember(viewModel) { {
            viewModel.startSweep()
        } }
        val onReconnect = remember(viewModel) { {
            viewModel.reconnect()
        } }
        // Play and sound toggles negate the view model's flow values with update, which applies
        // the change to the current value. The recording toggle chooses start or stop from the
        // recording state at click time. The patient info, close and power-grid buttons only set
        // flags that the blocks below react to.
        EcgAcquisitionView(
            modifier = modifier,
            chartData = chartData,
            config = config,
            debug = debug,
            totalTime = totalTime,
            playing = playing,
            sound = sound,
            darkMode = darkMode,
            recording = recording,
            heartRate = heartRate,
            state = state,
            battery = battery,
            species = species,
            leadOff = leadOff,
            type = type,
            leads = leads,
            ecgGain = ecgGain,
            ecgSpeed = ecgSpeed,
            deviceSpeciesName = speciesName,
            patientName = patientName,
            breedName = breedName,
            canRecord = canRecord,
            isBeeping = isBeeping,
            showFps = showFps,
            ecgChartVerticalMillimeters = ecgChartVerticalMillimeters,
            krafiksWaveformViewInfo = krakifsViewInfo,
            isInPiPMode = isInPiPMode,
            onOpenPatientInfo = { openPatientInfoDialog.value = true },
            onLeadSelectionChange = onLeadSelectionChange,
            onStartSweepSelected = onStartSweepSelected,
            onTogglePlay = { viewModel.isPlaying.update { !it } },
            onEcgSpeedChange = onEcgSpeedChange,
            onToggleSavingForwardEcg = { toggleSavingForwardEcg(viewModel, recordingState) },
            onReconnect = onReconnect,
            onCloseAcquisition = { showCloseConfirmation.value = true },
            onToggleEcgSound = { viewModel.isEcgSoundActive.update { !it } },
            onEcgGainChanged = onEcgGainChanged,
            onEcgDataTypeSelected = onEcgDataTypeSelected,
            onPowerGridFrequencyClick = { isShowingPowerGridFrequencySettingsDialog.value = true },
            onPiPMode = { windowController?.setPipMode(true) }
        )
        // Shown while the flag is true. Dismissing clears the flag; confirming leaves it set
        // because the window is closed instead.
        if (showCloseConfirmation.value) {
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmation.value = false },
                onConfirm = {
                    windowManager.windows.value.find { it.screen is RootScreen }?.let {
                        // Runs only when some window shows a RootScreen, bringing it to the front.
                        // Whether or not one is found, the acquisition for screen.recordRef is
                        // then finished and, if a window controller exists, this window is closed.
                        windowManager.bringToFront(it.id)
                    }
                    acquisitionService.finishAcquisition(screen.recordRef)
                    windowController?.close()
                }
            )
        }
        // While the flag is set, a new PowerGridFrequencySettingsScreen instance is created on
        // each recomposition and hosted through configurationDialogController.
        if (isShowingPowerGridFrequencySettingsDialog.value) {
            val powerGridScreen: Screen = PowerGridFrequencySettingsScreen()
            // Caps the dialog height at 216 dp; this local modifier shadows the full-size one used
            // for the main view.
            val modifier = Modifier.heightIn(max = 216.dp)
            ScreenDialogWithController(configurationDialogController, powerGridScreen, modifier)
        }
        // Patient details are read from patientInfoState only while the dialog is open. The
        // dismiss request resets the flag, and the next recomposition removes the dialog.
        if (openPatientInfoDialog.value) {
            val weight = patientInfoState.value.patient.weight
            val age = patientInfoState.value.patient.age
            val patientName = patientInfoState.value.patient.name
            val ownerName = patientInfoState.value.patient.ownerName
            val establishmentName = patientInfoState.value.establishmentName
            val examDateTime = patientInfoState.value.examDateTime
            val responsibleVetName = patientInfoState.value.responsibleVetName
            val species = patientInfoState.value.patient.species
            val breed = patientInfoState.value.patient.breed
            AcquisitionPatientInfoDialogView(
                weight = weight,
                age = age,
                patientName = patientName,
                ownerName = ownerName,
                establishmentName = establishmentName,
                examDateTime = examDateTime,
                responsibleVetName = responsibleVetName,
                species = species,
                breed = breed,
                onDismissRequest = { openPatientInfoDialog.value = false }
            )
        }
    }

    // Reads recordingState at click time, not the recording snapshot taken during composition.
    // IDLE means not saving, so a click calls startSavingForwardEcg. Any other state counts as
    // active, so the click stops saving. For example, the first click from IDLE starts saving, and
    // once the state has left IDLE the next click stops it.
    private fun toggleSavingForwardEcg(viewModel: EcgAcquisitionViewModel, recordingState: State<RecordingState>) {
        if (recordingState.value == RecordingState.IDLE) {
            viewModel.startSavingForwardEcg()
        } else {
            viewModel.stopSavingForwardEcg()
        }
    }
}
