/*
 * Declares the contract of the monitor acquisition view model by joining AcquisitionViewModel,
 * EcgAcquisitionViewModel and NibpAcquisitionViewModel and adding the monitor's own state and
 * commands. Most members are read-only StateFlows for the UI to collect. isPulseBeepSoundActive
 * and patientBreed are MutableStateFlows the UI may write directly. The functions are the user's
 * actions.
 */
package vet.inpulse.app.acquisition.monitor.viewModels

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.data.PpgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.core.acquisition.modules.CapnoState
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.shared.models.EcgGain

/**
 * Multiparameter monitor acquisition: the ECG and NIBP parts plus PPG, temperature, capnography,
 * HRV, alerts, the summary and full chart layouts and recording.
 */
interface MonitorAcquisitionViewModel : AcquisitionViewModel, EcgAcquisitionViewModel, NibpAcquisitionViewModel {
    /**
     * This is a plain Int, not a flow, so it stays fixed for an implementation instance.
     */
    val ppgDownsamplingFactor: Int

    /**
     * There is one box state per parameter box: ECG, PPG, NIBP, temperature and capnography.
     */
    val ecgBoxState: StateFlow<EcgBoxState>
    val ppgBoxState: StateFlow<PpgBoxState>
    val nibpBoxState: StateFlow<NibpBoxState>
    val temperatureBoxState: StateFlow<TemperatureBoxState>
    val capnoBoxState: StateFlow<CapnoBoxState>

    val ppgSamplingRate: StateFlow<Float>
    val capnoMaxAxis: StateFlow<Float>

    val alertState: StateFlow<AcquisitionAlertState>
    val hrvSource: StateFlow<HrvSource>
    /**
     * chartPriorities is a List, so order matters. enabledChartTypes below is a Set, membership
     * only.
     */
    val chartPriorities: StateFlow<List<MonitorAcquisitionChartType>>
    val emitApneaAlert: StateFlow<Boolean>
    val enabledChartTypes: StateFlow<Set<MonitorAcquisitionChartType>>
    /**
     * Reflects the effect of snoozeAlert.
     */
    val isAlertSnoozed: StateFlow<Boolean>

    val summaryEcgChartData: StateFlow<Map<EcgLead, OnlineEcgChartData>>
    val summaryEcgGain: StateFlow<EcgGain>
    val summaryEcgChartVerticalMillimeters: Int
    /**
     * Unlike the summary ECG data, ppgChartData and capnoChartData are plain values rather than
     * flows.
     */
    val ppgChartData: PpgChartData
    val hrvChartData: StateFlow<WaveformData.Dynamic>
    /**
     * Null when no PPG limits are available.
     */
    val ppgChartLimits: StateFlow<Pair<Float, Float>?>
    val capnoChartData: WaveformData.Dynamic

    val chartsViewMode: StateFlow<MonitorChartsViewMode>
    /**
     * The UI can write this directly instead of going through a command.
     */
    val isPulseBeepSoundActive: MutableStateFlow<Boolean>
    /**
     * Null when no capnography state is present.
     */
    val capnoState: StateFlow<CapnoState?>
    val monitorPatientInfoState: StateFlow<MonitorPatientInfoState>

    val patientSpecies: StateFlow<KnownSpecies?>
    val patientBreed: MutableStateFlow<PatientBreed?>

    /**
     * The recorded time is exposed already formatted as text.
     */
    val totalRecordedTime: StateFlow<String>
    val recordingState: StateFlow<RecordingState>
    val visibleChartsCount: StateFlow<Int>
    /**
     * This theme mode is separate from the nibpAcquisitionThemeMode inherited from the NIBP part,
     * and toggleAnestheticAcquisitionThemeMode changes only this one.
     */
    val anestheticAcquisitionThemeMode: StateFlow<ThemeMode>

    fun toggleAnestheticAcquisitionThemeMode()
    fun startRecording()
    fun stopRecording()
    fun snoozeAlert()
    /**
     * Despite the name, it takes the mode to switch to rather than flipping between modes.
     */
    fun toggleChartsViewMode(newMode: MonitorChartsViewMode)
    fun showAllEnabledCharts(show: Boolean)
    fun calibratePpgGain()
    fun changeHrvSource(newSource: HrvSource)
}
