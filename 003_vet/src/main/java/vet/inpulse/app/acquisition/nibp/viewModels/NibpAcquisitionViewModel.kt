package vet.inpulse.app.acquisition.nibp.viewModels

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.viewModels.NibpAllCharts
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.core.acquisition.modules.NibpState
import kotlin.time.Duration

/**
 * NIBP part of an acquisition: the procedure state and mode, the online pressure chart and the
 * result charts. The monitor view model delegates to one of these; the members shared with
 * AcquisitionViewModel (chartConfig, debugData) are declared here too, so the monitor resolves
 * them.
 */
interface NibpAcquisitionViewModel : NibpAllCharts {
    /**
     * Null when no automatic measurement is scheduled.
     */
    val timeToNextNibpMeasurement: StateFlow<Duration?>
    /**
     * Read-only here; changeNibpMode is the only write this interface offers.
     */
    val nibpMode: StateFlow<NibpMode>
    val isCalculatingNibpResult: StateFlow<Boolean>
    val nibpLostSamples: StateFlow<Int>
    val debugData: StateFlow<AcquisitionDebugData?>

    val onlineNibpChartData: StateFlow<WaveformData.Dynamic>
    val nibpState: StateFlow<NibpState>
    val isPerformingNibpProcedure: StateFlow<Boolean>
    val currentBloodPressure: StateFlow<Float>

    val chartConfig: StateFlow<ChartSettingsData>
    /**
     * Separate from the monitor's anesthetic theme mode; each mode has its own toggle function.
     */
    val nibpAcquisitionThemeMode: StateFlow<ThemeMode>
    val nibpPatientInfoState: StateFlow<NibpPatientInfoState>

    fun toggleNibpAcquisitionThemeMode()
    fun keepAlwaysRecording()
    fun changeNibpMode(mode: NibpMode)
    fun requestNibpProcedure()
    fun cancelNibpProcedure()
}
