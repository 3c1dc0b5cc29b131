/*
 * Declares what a screen reads and drives during ECG acquisition. State comes out as flows to
 * collect. Changes go back through the listed functions, except for the three MutableStateFlow
 * members, which callers may also set directly.
 */
package vet.inpulse.app.acquisition.ecg.viewModels

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * ECG part of an acquisition: the leads shown, their chart data and settings, lead-off state and
 * recording. The monitor view model delegates to one of these; the members shared with
 * AcquisitionViewModel (breed, debugData) are declared here too, so the monitor resolves them.
 */
interface EcgAcquisitionViewModel {
    /**
     * These are plain Int values, not flows, so changes to them are not pushed to collectors the
     * way the flow members are.
     */
    val ecgDownsamplingFactor: Int
    val ecgChartVerticalMillimeters: Int

    /**
     * The selection changes only through setSelectedLeads, since this flow is read-only to
     * callers.
     */
    val selectedEcgLeads: StateFlow<Set<EcgLead>>
    val selectedEcgChartData: StateFlow<List<OnlineEcgChartData>>
    val ecgDataType: StateFlow<EcgDataType>

    /**
     * This flow is mutable, so a caller can play or pause by writing the value directly instead of
     * calling a function.
     */
    val isPlaying: MutableStateFlow<Boolean>
    /**
     * Heart rate comes as display text, not as a number, so any arithmetic on it would need
     * parsing first.
     */
    val heartRate: StateFlow<String>
    val nominalEcgSamplingRate: StateFlow<EcgSamplingRate>
    /**
     * Unlike the nominal rate, this value is nullable, so readers must handle null.
     */
    val actualEcgSamplingRate: StateFlow<Float?>
    val ecgGain: StateFlow<EcgGain>
    val ecgSpeed: StateFlow<EcgSpeed>
    val ecgLeadOff: StateFlow<EcgLeadOff>
    val isEcgSoundActive: MutableStateFlow<Boolean>
    val mayUseAgilePads: StateFlow<Boolean>
    val isBeeping: StateFlow<Boolean>
    val ecgLostSamples: StateFlow<Int>
    val debugData: StateFlow<AcquisitionDebugData?>
    /**
     * Breed is writable by callers, like isPlaying and isEcgSoundActive.
     */
    val breed: MutableStateFlow<PatientBreed?>

    val ecgRecordingState: StateFlow<RecordingState>
    /**
     * The recorded time is exposed as text ready to show, beside the recording state it goes with.
     */
    val totalEcgRecordedTime: StateFlow<String>

    val ecgAcquisitionThemeMode: StateFlow<ThemeMode>
    val ecgPatientInfoState: StateFlow<EcgPatientInfoState>

    fun toggleEcgAcquisitionThemeMode()
    fun changeEcgGain(gain: EcgGain)
    fun changeEcgSpeed(speed: EcgSpeed)
    /**
     * Forward saving is split into a start call and a stop call, while saveBackEcg is a single
     * call.
     */
    fun startSavingForwardEcg()
    fun stopSavingForwardEcg()
    fun saveBackEcg()
    fun setSelectedLeads(leads: Set<EcgLead>)
}
