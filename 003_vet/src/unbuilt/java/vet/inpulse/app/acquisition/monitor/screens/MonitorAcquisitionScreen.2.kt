/*
 * A Voyager screen bound to one record that manages an anesthetic report chart preview window and
 * provides private helpers that unwrap Compose State holders into plain values. The preview method
 * looks through the window manager's current window list for a preview screen carrying the same
 * record id. If it finds one, it brings that window to the front by its id and returns; otherwise
 * it launches a new window. Each reader returns its State's current value unchanged, so when
 * called during composition the caller recomposes whenever that value changes. The only state the
 * class keeps is the record reference passed at construction.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * recordRef supplies the recordId used both to match existing preview windows and to create a new
 * one.
 */
class MonitorAcquisitionScreen(
    private val recordRef: RecordRef,
) : Screen {
    // Brings an already open preview window for this record to the front, otherwise opens a new one.
    fun openAnestheticReportChartPreview(windowManager: WindowManager, windowTitle: String) {
        // This snapshot keeps only the screens, which drops the window ids, so the focus step
        // below has to search windows.value again to recover the id.
        val opened = windowManager.windows.value
            .map { it.screen }
            .filterIsInstance<AnestheticReportChartPreviewScreen>()
        // The qualified this refers to the enclosing screen's record, so each open preview is
        // compared against this screen's record id.
        if (opened.any { it.recordId == this@MonitorAcquisitionScreen.recordRef.recordId }) {
            windowManager.bringToFront(
                windowManager.windows.value.first {
                    // first throws NoSuchElementException when nothing matches. The condition
                    // repeats the screen type and record id test from the check above, so it
                    // targets the same window that check found.
                    it.screen is AnestheticReportChartPreviewScreen &&
                            (it.screen as AnestheticReportChartPreviewScreen).recordId == this@MonitorAcquisitionScreen.recordRef.recordId
                }.id
            )

            // Returning here skips the launch, so this method never opens a second preview for a
            // record whose preview is already listed.
            return
        }

        // The new window gets the caller's title and a 1024 by 1024 dp default size. Its screen
        // receives only the record id, not the whole RecordRef.
        windowManager.launchWindow(
            screen = AnestheticReportChartPreviewScreen(recordId = recordRef.recordId),
            title = windowTitle,
            defaultSize = DpSize(1024.dp, 1024.dp),
        )
    }

    /**
     * This and every reader below read State.value once and return it unchanged, with no copying,
     * defaulting or validation.
     */
    private fun readChartPriorities(
        chartPriorities: State<List<MonitorAcquisitionChartType>>,
    ): List<MonitorAcquisitionChartType> = chartPriorities.value

    private fun readEnabledChartTypes(
        enabledChartTypes: State<Set<MonitorAcquisitionChartType>>,
    ): Set<MonitorAcquisitionChartType> = enabledChartTypes.value

    private fun readEcgChartData(
        ecgChartData: State<Map<EcgLead, OnlineEcgChartData>>,
    ): Map<EcgLead, OnlineEcgChartData> = ecgChartData.value

    private fun readHrvChartData(
        hrvChartData: State<WaveformData.Dynamic>,
    ): WaveformData.Dynamic = hrvChartData.value

    private fun readCapnoMaxAxis(
        capnoMaxAxis: State<Float>,
    ): Float = capnoMaxAxis.value

    private fun readChartsViewMode(
        chartsViewMode: State<MonitorChartsViewMode>,
    ): MonitorChartsViewMode = chartsViewMode.value

    private fun readPpgChartLimits(
        ppgChartLimits: State<Pair<Float, Float>>,
    ): Pair<Float, Float> = ppgChartLimits.value

    private fun readVisibleChartsCount(
        visibleChartsCount: State<Int>,
    ): Int = visibleChartsCount.value

    private fun readSummaryEcgGain(
        summaryEcgGain: State<EcgGain>,
    ): EcgGain = summaryEcgGain.value

    private fun readOnlineNibpChartData(
        onlineNibpChartData: State<WaveformData.Dynamic>,
    ): WaveformData.Dynamic = onlineNibpChartData.value

    private fun readCurrentNibpChartMode(
        currentNibpChartMode: State<NibpChartMode>,
    ): NibpChartMode = currentNibpChartMode.value

    /**
     * Measurements are keyed by Uuid, the same type that readSelectedNibpMeasurementId returns. A
     * lookup with the selected id finds nothing when no measurement has that key.
     */
    private fun readNibpMeasurements(
        nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
    ): Map<Uuid, NibpMeasurementChartData> = nibpMeasurements.value

    private fun readIsPerformingNibpProcedure(
        isPerformingNibpProcedure: State<Boolean>,
    ): Boolean = isPerformingNibpProcedure.value

    /**
     * Systolic, mean and diastolic results come from three separate State holders, so each one is
     * read on its own.
     */
    private fun readNibpSystolicResult(
        nibpSystolicResult: State<BloodPressureResult>,
    ): BloodPressureResult = nibpSystolicResult.value

    private fun readNibpMeanResult(
        nibpMeanResult: State<BloodPressureResult>,
    ): BloodPressureResult = nibpMeanResult.value

    private fun readNibpDiastolicResult(
        nibpDiastolicResult: State<BloodPressureResult>,
    ): BloodPressureResult = nibpDiastolicResult.value

    private fun readSelectedNibpMeasurementId(
        selectedNibpMeasurementId: State<Uuid>,
    ): Uuid = selectedNibpMeasurementId.value

    private fun readSelectedEcgChartData(
        selectedEcgChartData: State<List<OnlineEcgChartData>>,
    ): List<OnlineEcgChartData> = selectedEcgChartData.value

    private fun readVisibleEcgLeads(
        visibleEcgLeads: State<Set<EcgLead>>,
    ): Set<EcgLead> = visibleEcgLeads.value

    private fun readExpandedEcgSpeed(expandedEcgSpeed: State<EcgSpeed>): EcgSpeed = expandedEcgSpeed.value

    private fun readExpandedEcgGain(expandedEcgGain: State<EcgGain>): EcgGain = expandedEcgGain.value

    private fun readEcgDataType(ecgDataType: State<EcgDataType>): EcgDataType = ecgDataType.value

    /**
     * The total time already arrives as a String, so no formatting happens here.
     */
    private fun readTotalTime(totalTime: State<String>): String = totalTime.value

    private fun readCanRecord(canRecord: State<Boolean>): Boolean = canRecord.value

    private fun readRecordingState(recordingState: State<RecordingState>): RecordingState = recordingState.value

    /**
     * The box-state readers from here on each unwrap the State of one panel type, and no reader
     * derives a value from another.
     */
    private fun readEcgBoxState(ecgBoxState: State<EcgBoxState>): EcgBoxState = ecgBoxState.value

    private fun readPpgBoxState(ppgBoxState: State<PpgBoxState>): PpgBoxState = ppgBoxState.value

    private fun readNibpBoxState(nibpBoxState: State<NibpBoxState>): NibpBoxState = nibpBoxState.value

    private fun readTemperatureBoxState(
        temperatureBoxState: State<TemperatureBoxState>,
    ): TemperatureBoxState = temperatureBoxState.value

    private fun readCapnoBoxState(capnoBoxState: State<CapnoBoxState>): CapnoBoxState = capnoBoxState.value

    /**
     * Reads the apnea alert flag exactly as stored, with no latching or debouncing in this class.
     */
    private fun readEmitApneaAlert(emitApneaAlert: State<Boolean>): Boolean = emitApneaAlert.value
}
