package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorPatientInfoState
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// Private helpers that read Compose state values for the monitor screen's content,
// plus a few small setters for state cells.
@OptIn(ExperimentalUuidApi::class)
class MonitorAcquisitionScreen : Screen {

    /**
     * Each read helper returns State.value; when called during composition, Compose records the
     * read, so a change to that state recomposes the caller's scope.
     */
    private fun readChartPriorities(chartPriorities: State<List<MonitorAcquisitionChartType>>): List<MonitorAcquisitionChartType> {
        return chartPriorities.value
    }

    /**
     * Returns the set as held by the state; a chart type that is absent counts as not enabled for
     * every caller.
     */
    private fun readEnabledChartTypes(enabledChartTypes: State<Set<MonitorAcquisitionChartType>>): Set<MonitorAcquisitionChartType> {
        return enabledChartTypes.value
    }

    /**
     * Leads missing from the map have no chart data yet, so callers must handle a missing key
     * rather than assume every EcgLead is present.
     */
    private fun readEcgChartData(ecgChartData: State<Map<EcgLead, OnlineEcgChartData>>): Map<EcgLead, OnlineEcgChartData> {
        return ecgChartData.value
    }

    private fun readHrvChartData(hrvChartData: State<WaveformData.Dynamic>): WaveformData.Dynamic {
        return hrvChartData.value
    }

    private fun readCapnoMaxAxis(capnoMaxAxis: State<Float>): Float {
        return capnoMaxAxis.value
    }

    private fun readChartsViewMode(chartsViewMode: State<MonitorChartsViewMode>): MonitorChartsViewMode {
        return chartsViewMode.value
    }

    /**
     * The pair is passed through unchanged, so no ordering between first and second is enforced
     * here.
     */
    private fun readPpgChartLimits(ppgChartLimits: State<Pair<Float, Float>>): Pair<Float, Float> {
        return ppgChartLimits.value
    }

    private fun readVisibleChartsCount(visibleChartsCount: State<Int>): Int {
        return visibleChartsCount.value
    }

    private fun readSummaryEcgGain(summaryEcgGain: State<EcgGain>): EcgGain {
        return summaryEcgGain.value
    }

    private fun readOnlineNibpChartData(onlineNibpChartData: State<WaveformData.Dynamic>): WaveformData.Dynamic {
        return onlineNibpChartData.value
    }

    private fun readCurrentNibpChartMode(currentNibpChartMode: State<NibpChartMode>): NibpChartMode {
        return currentNibpChartMode.value
    }

    /**
     * Keyed by Uuid, so a measurement can appear only once; a second entry under the same id
     * replaces the first in the map held by the state.
     */
    private fun readNibpMeasurements(nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>): Map<Uuid, NibpMeasurementChartData> {
        return nibpMeasurements.value
    }

    private fun readIsPerformingNibpProcedure(isPerformingNibpProcedure: State<Boolean>): Boolean {
        return isPerformingNibpProcedure.value
    }

    private fun readNibpSystolicResult(nibpSystolicResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpSystolicResult.value
    }

    private fun readNibpMeanResult(nibpMeanResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpMeanResult.value
    }

    private fun readNibpDiastolicResult(nibpDiastolicResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpDiastolicResult.value
    }

    /**
     * Returns the stored id even if the measurement map has no entry for it, so lookups by this id
     * can come back null.
     */
    private fun readSelectedNibpMeasurementId(selectedNibpMeasurementId: State<Uuid>): Uuid {
        return selectedNibpMeasurementId.value
    }

    private fun readSelectedEcgChartData(selectedEcgChartData: State<List<OnlineEcgChartData>>): List<OnlineEcgChartData> {
        return selectedEcgChartData.value
    }

    private fun readVisibleEcgLeads(visibleEcgLeads: State<Set<EcgLead>>): Set<EcgLead> {
        return visibleEcgLeads.value
    }

    private fun readExpandedEcgSpeed(expandedEcgSpeed: State<EcgSpeed>): EcgSpeed {
        return expandedEcgSpeed.value
    }

    private fun readExpandedEcgGain(expandedEcgGain: State<EcgGain>): EcgGain {
        return expandedEcgGain.value
    }

    private fun readEcgDataType(ecgDataType: State<EcgDataType>): EcgDataType {
        return ecgDataType.value
    }

    /**
     * The total time arrives already formatted as text; this helper neither parses nor validates
     * it.
     */
    private fun readTotalTime(totalTime: State<String>): String {
        return totalTime.value
    }

    private fun readCanRecord(canRecord: State<Boolean>): Boolean {
        return canRecord.value
    }

    private fun readRecordingState(recordingState: State<RecordingState>): RecordingState {
        return recordingState.value
    }

    private fun readEcgBoxState(ecgBoxState: State<EcgBoxState>): EcgBoxState {
        return ecgBoxState.value
    }

    private fun readPpgBoxState(ppgBoxState: State<PpgBoxState>): PpgBoxState {
        return ppgBoxState.value
    }

    private fun readNibpBoxState(nibpBoxState: State<NibpBoxState>): NibpBoxState {
        return nibpBoxState.value
    }

    private fun readTemperatureBoxState(temperatureBoxState: State<TemperatureBoxState>): TemperatureBoxState {
        return temperatureBoxState.value
    }

    private fun readCapnoBoxState(capnoBoxState: State<CapnoBoxState>): CapnoBoxState {
        return capnoBoxState.value
    }

    private fun readEmitApneaAlert(emitApneaAlert: State<Boolean>): Boolean {
        return emitApneaAlert.value
    }

    private fun readIsCapnoVisible(isCapnoVisible: State<Boolean>): Boolean {
        return isCapnoVisible.value
    }

    private fun readEcgLeadOff(ecgLeadOff: State<EcgLeadOff>): EcgLeadOff {
        return ecgLeadOff.value
    }

    private fun readConnectionState(connectionState: State<DeviceConnectionState>): DeviceConnectionState {
        return connectionState.value
    }

    private fun readBattery(battery: State<BatteryInfoModel>): BatteryInfoModel {
        return battery.value
    }

    private fun readIsPlaying(isPlaying: State<Boolean>): Boolean {
        return isPlaying.value
    }

    private fun readIsSoundOn(isSoundOn: State<Boolean>): Boolean {
        return isSoundOn.value
    }

    private fun readAlertState(alertState: State<AcquisitionAlertState>): AcquisitionAlertState {
        return alertState.value
    }

    private fun readHrvSource(hrvSource: State<HrvSource>): HrvSource {
        return hrvSource.value
    }

    /**
     * A changing blink color recomposes every scope that reads it through here, so reading it in a
     * narrow scope keeps recompositions small.
     */
    private fun readDeviceBlinkColor(deviceBlinkColor: State<Color>): Color {
        return deviceBlinkColor.value
    }

    private fun readChartConfig(chartConfig: State<ChartSettingsData>): ChartSettingsData {
        return chartConfig.value
    }

    private fun readSpecies(species: State<KnownSpecies>): KnownSpecies {
        return species.value
    }

    private fun readBreed(breed: State<PatientBreed>): PatientBreed {
        return breed.value
    }

    private fun readDebugData(debugData: State<AcquisitionDebugData>): AcquisitionDebugData {
        return debugData.value
    }

    /**
     * Reading inside a draw or layout lambda instead of composition limits invalidation to that
     * phase.
     */
    private fun readKrafiksWaveformViewInfo(krafiksWaveformViewInfo: State<SizeAndDensity>): SizeAndDensity {
        return krafiksWaveformViewInfo.value
    }

    private fun readAnestheticThemeMode(anestheticThemeMode: State<ThemeMode>): ThemeMode {
        return anestheticThemeMode.value
    }

    private fun readPatientInfoState(patientInfoState: State<MonitorPatientInfoState>): MonitorPatientInfoState {
        return patientInfoState.value
    }

    private fun readIsAlertSnoozed(isAlertSnoozed: State<Boolean>): Boolean {
        return isAlertSnoozed.value
    }

    private fun readIsSimulation(isSimulation: State<Boolean>): Boolean {
        return isSimulation.value
    }

    private fun readKeepBarsAlwaysVisible(keepBarsAlwaysVisible: State<Boolean>): Boolean {
        return keepBarsAlwaysVisible.value
    }

    private fun readShowFps(showFps: State<Boolean>): Boolean {
        return showFps.value
    }

    /**
     * Only the SizeAndDensity cells and the two dialog flags are MutableState; the screen owns
     * these and may write them, while every other value is read-only to it.
     */
    private fun readNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity>): SizeAndDensity {
        return nibpViewInfo.value
    }

    /**
     * Assigning a value equal to the current one does not invalidate readers, since mutableStateOf
     * compares with structural equality by default. A measured size that has not changed therefore
     * causes no recomposition.
     */
    private fun writeNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity>, density: SizeAndDensity): Unit {
        nibpViewInfo.value = density
    }

    /**
     * Dialog visibility is held in state so that a recomposition keeps the dialog open until
     * writeShowCloseConfirmation(false) is called.
     */
    private fun readShowCloseConfirmation(showCloseConfirmation: MutableState<Boolean>): Boolean {
        return showCloseConfirmation.value
    }

    /**
     * Writes must happen on the main thread or inside a snapshot; writing during composition of a
     * scope that reads the same cell would trigger a further recomposition.
     */
    private fun writeShowCloseConfirmation(showCloseConfirmation: MutableState<Boolean>, value: Boolean): Unit {
        showCloseConfirmation.value = value
    }

    private fun readOpenPatientInfoDialog(openPatientInfoDialog: MutableState<Boolean>): Boolean {
        return openPatientInfoDialog.value
    }

    /**
     * Reopening when the dialog is already open writes true over true, which leaves readers
     * untouched.
     */
    private fun writeOpenPatientInfoDialog(openPatientInfoDialog: MutableState<Boolean>, value: Boolean): Unit {
        openPatientInfoDialog.value = value
    }

    private fun readDarkMode(darkMode: State<Boolean>): Boolean {
        return darkMode.value
    }
}
