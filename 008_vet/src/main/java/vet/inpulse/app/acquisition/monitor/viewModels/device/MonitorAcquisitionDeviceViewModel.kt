/*
 * Turns the modules of the current acquisition controller into display state for the monitor
 * screen: ECG, PPG and SpO2, NIBP, temperature, capnography, HRV, pulse beeps and alerts. Each
 * time the controller flow emits, collectLatest cancels the previous coroutineScope, and
 * configureModules picks the first module of each kind, clears every box and chart, and launches
 * fresh collectors in the new scope. A null controller, or the end of that loop, runs the same
 * path with an empty module list, which leaves everything in its empty state. Box state flows hold
 * formatted strings for the UI, while chart buffers are filled in place and sized from speed,
 * sampling rate, view size and visible-chart count. ECG and PPG chart writes both pass through one
 * EcgPpgWaveformSync, which is reset on every reconfiguration and told whenever either chart
 * wraps.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.NibpResultForView
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.utils.EcgPpgWaveformSync
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorPatientInfoState
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.beeper.BeeperEngine
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.PpgAcquisitionError
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.data.PpgChartData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.cabreraOrder
import vet.inpulse.app.shared.utils.standardOrder
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.CapnoState
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.acquisition.utils.coroutines.downSampling
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.LoggerInterface
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxStatus
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.app.shared.utils.loadPatientBreedOrNull
import vet.inpulse.app.shared.utils.resolveUseFahrenheit
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.utils.celsiusDeltaToFahrenheitDelta
import vet.inpulse.core.models.utils.celsiusToFahrenheit
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.data.TemperatureData
import vet.inpulse.shared.models.EcgLeadData
import vet.inpulse.shared.models.EcgSpeed
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.warming_up
import zalnenex.app.generated.resources.zeroing

/**
 * Implements the ECG, NIBP and acquisition view model interfaces by delegating to the given
 * instances, overriding only some of their members. ppgDownsamplingFactor thins the PPG sample
 * stream and also divides the PPG chart size. hrvHistorySize sets the capacity of both HRV history
 * buffers, 30 values by default.
 */
class MonitorAcquisitionDeviceViewModel(
    private val acquisitionVM : AcquisitionViewModel,
    private val ecgAcquisitionVM: EcgAcquisitionViewModel,
    private val nibpAcquisitionVM: NibpAcquisitionViewModel,
    override val ppgDownsamplingFactor: Int = 1,
    hrvHistorySize: Int = 30,
) : MonitorAcquisitionViewModel, EcgAcquisitionViewModel by ecgAcquisitionVM, NibpAcquisitionViewModel by nibpAcquisitionVM, AcquisitionViewModel by acquisitionVM, KoinComponent {

    private val logger : LoggerInterface = appAcquisitionLogModule.getLogger("MonitorAcquisitionDeviceVM")

    // shallow copies taken from the main AcquisitionViewModel
    override val scope: CoroutineScope = acquisitionVM.scope
    /**
     * These overrides hold the same object references as acquisitionVM's properties. Updating
     * breed here, as init and loadPatientBreed do, therefore changes the flow that acquisitionVM
     * exposes too.
     */
    override val breed  = acquisitionVM.breed
    override val acquisitionHandler = acquisitionVM.acquisitionHandler
    override val recordId = acquisitionVM.recordId
    override val krafiksWaveformViewInfo = acquisitionVM.krafiksWaveformViewInfo

    /**
     * Koin injection by delegate is lazy. preferences is still resolved during construction,
     * because several property initializers below read it.
     */
    private val beeperEngine : BeeperEngine by inject()
    internal val preferences : AppPreferences by inject()
    internal val repo : ClientDataRepository by inject()
    private val staticData : StaticDataDBConnector by inject()
    internal val stringsRepository : StringsRepository by inject()

    /**
     * Gates both the ECG and the PPG chart writes, and is told when either chart wraps.
     * configureModules resets it before any new stream is collected.
     */
    private val ecgPpgWaveformSync = EcgPpgWaveformSync()

    override val ecgBoxState = MutableStateFlow(EcgBoxState.empty())
    override val ppgBoxState = MutableStateFlow(PpgBoxState.empty())
    override val nibpBoxState = MutableStateFlow(NibpBoxState.empty())
    override val temperatureBoxState = MutableStateFlow(TemperatureBoxState.empty())
    override val capnoBoxState = MutableStateFlow(CapnoBoxState.empty())

    /**
     * Stays at 250 until configurePpg copies the module's rate. applyPpgMaxSize reads it when it
     * sizes the PPG chart.
     */
    override val ppgSamplingRate = MutableStateFlow(250f)
    /**
     * Reset to 30 on every configureCapno call.
     */
    override val capnoMaxAxis = MutableStateFlow(30f)

    /**
     * Replaced by monitorAlertState on each module emission, and set back to a fresh state when
     * that collection ends with an error or a cancellation.
     */
    override val alertState = MutableStateFlow(AcquisitionAlertState())
    override val hrvSource = MutableStateFlow(HrvSource.ECG)
    override val chartPriorities = preferences.chartPriorities
    override val emitApneaAlert = MutableStateFlow(false)
    override val enabledChartTypes = preferences.enabledChartTypes
    private val isAlertSnoozedInternal = MutableStateFlow(false)
    /**
     * A read-only view of the snooze flag. snoozeAlert flips it, and monitorAlertState forces it
     * back to false when a new issue appears.
     */
    override val isAlertSnoozed = isAlertSnoozedInternal.stateIn(scope, SharingStarted.Eagerly, false)

    // ECG (Summary)
    private val allSummaryEcgChartData = MutableStateFlow<Map<EcgLead, CircularFloatArray>>(emptyMap())
    /**
     * Recomputed whenever the buffers map is replaced or the Cabrera preference changes. Leads are
     * ordered by Cabrera or standard order and labelled with the matching display name. The map
     * values wrap the same buffers that addEcgSampleToChartBuffers writes into.
     */
    override val summaryEcgChartData = combine(allSummaryEcgChartData, preferences.useCabreraSystem) { data, useCabrera ->
        data
            .filterKeys {
                it == EcgLead.D1 || it == EcgLead.D2 // summary view shows only leads D1 and D2
            }
            .toList()
            .sortedBy { (lead, _) -> if (useCabrera) lead.cabreraOrder else lead.standardOrder }
            .associate { (lead, leadData) -> lead to OnlineEcgChartData(lead.displayName(useCabrera), leadData) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())
    override val summaryEcgGain = preferences.selectedSummaryEcgGain

    /**
     * Holds two dynamic waveforms, filled in addPpgSampleToChart from each sample's IR and red
     * values in that order. configurePpg clears it, and applyPpgMaxSize sets its size.
     */
    override val ppgChartData = PpgChartData(
        WaveformData.Dynamic(), WaveformData.Dynamic(),
    )

    /**
     * Both HRV buffers are created non-growable with capacity hrvHistorySize. They are filled
     * independently of hrvSource, so switching the source swaps which buffer is shown without
     * losing either history.
     */
    private val hrvEcgChartData = WaveformData.Dynamic(CircularFloatArray(hrvHistorySize, growable = false, growthFactor = 1))
    private val hrvPpgChartData = WaveformData.Dynamic(CircularFloatArray(hrvHistorySize, growable = false, growthFactor = 1))
    /**
     * The initial HRV chart is picked from hrvSource once, at construction. changeHrvSource
     * reassigns this flow when the source changes.
     */
    override val hrvChartData = MutableStateFlow(if (hrvSource.value == HrvSource.ECG) hrvEcgChartData else hrvPpgChartData)
    override val ppgChartLimits = MutableStateFlow<Pair<Float, Float>?>(null)
    /**
     * Cleared in configureCapno and fed by a CapnoChartCollector built for each capno module.
     */
    override val capnoChartData = WaveformData.Dynamic()

    /**
     * Updated only through toggleChartsViewMode.
     */
    override val chartsViewMode = MutableStateFlow<MonitorChartsViewMode>(MonitorChartsViewMode.SUMMARY)
    override val canRecord = acquisitionVM.canRecord
    /**
     * Read by the ECG and PPG sample filters. While it is false, incoming waveform samples are
     * dropped, not buffered.
     */
    override val isPlaying = MutableStateFlow<Boolean>(true)
    /**
     * One of the three inputs that decide whether a pulse beep is played.
     */
    override val isPulseBeepSoundActive = MutableStateFlow<Boolean>(true)
    /**
     * Starts null, then mirrors the state flow of the current capno module.
     */
    override val capnoState = MutableStateFlow<CapnoState?>(null)

    /**
     * Both hold the latest lost-sample count reported by their module, with 0 standing for no
     * report yet.
     */
    private val ppgLostSamples = MutableStateFlow(0)
    private val capnoLostSamples = MutableStateFlow(0)
    override val monitorPatientInfoState = MutableStateFlow(MonitorPatientInfoState.empty())

    /**
     * Only bundles the four lost-sample counts so that debugData can take them as one input.
     */
    internal data class LostSamplesData(
        val ecg: Int = 0,
        val ppg: Int = 0,
        val nibp: Int = 0,
        val capno: Int = 0
    )

    /**
     * combine emits only after each of the four flows has emitted at least once, and then again on
     * any change.
     */
    private val allLostSamples : Flow<LostSamplesData> = combine(ecgLostSamples, ppgLostSamples, nibpLostSamples, capnoLostSamples) {
            ecg, ppg, nibp, capno ->
        LostSamplesData(
            ecg = ecg,
            ppg = ppg,
            nibp = nibp,
            capno = capno,
        )
    }

    /**
     * Shared eagerly, so debugData holds AcquisitionDebugData.empty until every input has produced
     * a value.
     */
    override val debugData = combine(
        connectionStatistics,
        allLostSamples,
        actualEcgSamplingRate,
    ) { connectionStatistics, lostSamplesData, actualEcgSamplingRate ->
        AcquisitionDebugData(
            uploadRate = connectionStatistics.recentBytesTransmittedPerSecond,
            downloadRate = connectionStatistics.recentBytesReceivedPerSecond,
            samplingRate = actualEcgSamplingRate,
            lostEcgSamples = lostSamplesData.ecg,
            lostPpgSamples = lostSamplesData.ppg,
            lostNibpSamples = lostSamplesData.nibp,
            lostCapnoSamples = lostSamplesData.capno,
        )
    }.stateIn(scope, SharingStarted.Eagerly, AcquisitionDebugData.empty)
    override val chartConfig: StateFlow<ChartSettingsData> = preferences.chartConfig
    override val patientSpecies = acquisitionVM.species
    override val patientBreed = acquisitionVM.breed

    /**
     * A state flow of the current persistence handler, which may be null. The recording methods
     * read its value directly.
     */
    private val persistence = acquisitionHandler.persistenceHandler
    /**
     * flatMapLatest switches to the new handler's time flow whenever the handler changes. With no
     * handler, or no time flow, the text falls back to "00:00".
     */
    override val totalRecordedTime = persistence.flatMapLatest { it?.totalRecordedTime?.let(::TotalRecordedTimeFlow) ?: flowOf("00:00") }.stateIn(scope, SharingStarted.Eagerly, "00:00")
    /**
     * Like the time above, this shows IDLE while there is no handler.
     */
    override val recordingState = persistence.flatMapLatest { it?.recordingState ?: flowOf(RecordingState.IDLE) }.stateIn(scope, SharingStarted.Eagerly, RecordingState.IDLE)

    /**
     * Times five millimetres per square gives the 30 mm chart height used below.
     */
    private val summaryChartVerticalSquaresInGrid = 6
    // in milimiters = squares * 5
    override val summaryEcgChartVerticalMillimeters = summaryChartVerticalSquaresInGrid * 5

    /**
     * When true, the height limits below are skipped and every enabled chart is counted.
     */
    private val showAllEnableCharts = MutableStateFlow <Boolean> (false)

    /**
     * Example: with heightPx 1000 and density 2, each chart needs 140 px, so at most 7 fit. With 5
     * available charts the count is 5 and stays 5, because 1000 is not below 850. With heightPx
     * 600, density 2 and 4 available charts the count is 4, minus 2, giving 2. A null view info
     * gives 0. Every other height-based result is raised to at least 1.
     */
    override val visibleChartsCount: StateFlow<Int> = combine(
        chartPriorities,
        enabledChartTypes,
        capnoBoxState,
        krafiksWaveformViewInfo,
        showAllEnableCharts,
    ) { priorities, enabled, capnoState, viewInfo, showAllEnabled ->

        if (viewInfo == null) return@combine 0

        // A chart is available only if it is enabled. The capno chart also needs its box to be
        // visible, which collectCapnoBox sets from the sensor connection.
        val availablePriorities = priorities.filter {
            type -> enabled.contains(type) && (type != MonitorAcquisitionChartType.CAPNO || capnoState.isVisible)
        }

        // This path returns the raw count without the lower bound of 1, so it gives 0 when no
        // chart is enabled.
        if (showAllEnabled) {
            return@combine availablePriorities.size
        }

        val density = viewInfo.density.density
        logger.d { "Density for visible charts calculation: $density" }

        // The minimum chart height in pixels is 70 multiplied by the display density.
        val minHeightPerChart = density * 70 // min 70dp per chart

        // The division is truncated. For example, 500 px with a 140 px minimum gives 3.
        val maxChartsByMinHeight = (viewInfo.heightPx / minHeightPerChart).toInt()

        val baseVisibleCount = min(availablePriorities.size, maxChartsByMinHeight)

        val h = viewInfo.heightPx
        // show fewer charts on shorter views
        val finalCount = when {
            // The height thresholds are in raw pixels and are not scaled by density. Example: 400
            // px at density 1 gives 5 by height; 3 available charts give 3, minus 3, giving 0,
            // which the lower bound below raises to 1.
            h < 450 -> baseVisibleCount - 3
            h < 650 -> baseVisibleCount - 2
            h < 850 -> baseVisibleCount - 1
            else -> baseVisibleCount
        }

        finalCount.coerceAtLeast(1)
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * resetModules runs first, so every box and chart starts in its empty state before any module
     * is seen. breed is cleared before the load, so a stale breed is never shown.
     */
    init {
        logger.d { "MonitorAcquisitionDeviceViewModel created: $this" }

        resetModules(scope)
        breed.update { null }

        // The breed is loaded on the io dispatcher before controller collection begins, so module
        // configuration waits for that load.
        scope.launch {
            try {
                withContext(AppDispatchers.io) {
                    loadPatientBreed()
                }

                // collectLatest cancels the previous block when a new controller arrives.
                // coroutineScope waits for the children launched by configureModules, so each
                // configuration's collectors live until the next emission or a cancellation.
                acquisitionHandler.acquisitionController.collectLatest {
                    coroutineScope {
                        // A null controller is treated like one with no modules, which clears
                        // every box.
                        configureModules(this, it?.modules ?: emptyList())
                    }
                }
            }
            finally {
                // The synchronous resets inside configureModules still run here, even when this
                // coroutine is being cancelled.
                resetModules(this)
            }
        }

        // Applies a new ECG buffer size whenever speed, nominal rate, view size, visible-chart
        // count or the buffer map changes. New buffers created by configureEcg are therefore sized
        // too.
        scope.launch {
            combineAndCollect(
                preferences.selectedSummaryEcgPpgSpeed,
                nominalEcgSamplingRate,
                krafiksWaveformViewInfo,
                visibleChartsCount,
                allSummaryEcgChartData,
                this@MonitorAcquisitionDeviceViewModel::applyEcgMaxSize
            )
        }
        // Same sizing for PPG, without a buffer-map input, since the PPG chart object is never
        // replaced.
        scope.launch {
            combineAndCollect(
                preferences.selectedSummaryEcgPpgSpeed,
                ppgSamplingRate,
                krafiksWaveformViewInfo,
                visibleChartsCount,
                this@MonitorAcquisitionDeviceViewModel::applyPpgMaxSize
            )
        }
        // The capno chart size depends only on its own speed setting and the view size.
        scope.launch {combineAndCollect(
            preferences.selectedSummaryCapnoSpeed,
            krafiksWaveformViewInfo,
            this@MonitorAcquisitionDeviceViewModel::applyCapnoMaxSize
        ) }

        // Runs once at construction. It is not repeated when the controller changes.
        loadPatientAndRecordInfo()
    }

    override val anestheticAcquisitionThemeMode = preferences.monitorAcquisitionThemeMode

    // loads patient and record info and sets it in the monitorPatientInfoState
    private fun loadPatientAndRecordInfo() {
        // If the record fails to load or has no patient, monitorPatientInfoState keeps its empty
        // value.
        scope.launch {
            repo.loadFullAnestheticRecord(recordId).getOrNull()?.let { fullRecord ->
                fullRecord.patient?.let { patient ->
                    val patient = MonitorPatientInfoState.PatientDetails(
                        name = patient.patient.name,
                        ownerName = patient.patient.ownerName ?: "",
                        age = patient.patient.birthDate?.let {
                            // A missing birth date shows as an empty age string. The same applies
                            // to a missing owner name and missing staff names below.
                            stringsRepository.getAge(it)
                        } ?: "",
                        weight = stringsRepository.getWeight(patient.patient.weight),
                        species = patient.getPatientSpeciesOrNull(stringsRepository),
                        breed = patient.getPatientBreedOrNull(stringsRepository)
                    )

                    val state = MonitorPatientInfoState(
                        patient = patient,
                        establishmentName = fullRecord.establishment?.name ?: "",
                        examDateTime = stringsRepository.getDateAtTime(fullRecord.record.recordStart),
                        responsibleVetName = fullRecord.responsible?.name ?: "",
                        surgeonName = fullRecord.surgeon?.name ?: "",
                        auxiliary1Name = fullRecord.auxiliary1?.name ?: "",
                        auxiliary2Name = fullRecord.auxiliary2?.name ?: "",
                    )
                    // The whole state is replaced at once, after every field has been built.
                    monitorPatientInfoState.update { state }
                }
            }
        }
    }

    /**
     * An empty list makes each configure step clear its own box and chart state and then find no
     * module to collect.
     */
    private fun resetModules(scope: CoroutineScope) {
        configureModules(scope, listOf())
    }

    override fun toggleAnestheticAcquisitionThemeMode() {
        preferences.toggleMonitorAcquisitionThemeMode()
    }

    /**
     * Does nothing when there is no persistence handler. stopRecording below behaves the same way.
     */
    override fun startRecording() {
        val handler = persistence.value
        handler?.startRecording()
    }

    override fun stopRecording() {
        val handler = persistence.value
        handler?.stopRecording()
    }

    /**
     * Each call flips the flag, so a second call turns the snooze off again.
     */
    override fun snoozeAlert() {
        isAlertSnoozedInternal.update { !it }
    }

    /**
     * Choosing the mode that is already active returns the view to SUMMARY. Any other mode is
     * switched to directly.
     */
    override fun toggleChartsViewMode(newMode: MonitorChartsViewMode) {
        chartsViewMode.update {
            if(it == newMode) MonitorChartsViewMode.SUMMARY else newMode
        }
    }

    override fun showAllEnabledCharts(show: Boolean) {
        showAllEnableCharts.update {
            show
        }
    }

    /**
     * Looks up the first PPG module of the current controller at call time. With no controller or
     * no PPG module, an error is emitted and nothing else happens.
     */
    override fun calibratePpgGain() {
        logger.d { "calibrating ppg gain" }

        val ppgModule = acquisitionHandler.acquisitionController.value?.modules?.filterIsInstance<PpgAcquisitionControllerModule>()?.firstOrNull()

        if (ppgModule == null) {
            emitError(PpgAcquisitionError.FailedToCalibratePpgGain)
            return
        }
        logger.d { "Starting PPG Gain calibration" }
        ppgModule.startPpgCalibration()
    }

    /**
     * The source and the shown buffer are updated one after the other. Both buffers keep
     * collecting, so the newly chosen one already has its history.
     */
    override fun changeHrvSource(newSource: HrvSource) {
        hrvSource.update { newSource }
        hrvChartData.update { if (newSource == HrvSource.ECG) hrvEcgChartData else hrvPpgChartData }
    }

    /**
     * Only forwards to the main view model, which owns krafiksWaveformViewInfo.
     */
    override fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity) {
        return acquisitionVM.updateKrafiksWaveformViewInfo(viewInfo)
    }

    // -------------- MONITOR MODULES CONFIGURATION -------------------------
    internal fun configureModules(scope: CoroutineScope, modules: List<AcquisitionControllerModule>) {

        // Only the first module of each type is used, so duplicates in the list are ignored.
        val ecgModule = modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull()
        val ppgModule = modules.filterIsInstance<PpgAcquisitionControllerModule>().firstOrNull()
        val hrvModule = modules.filterIsInstance<HrvAcquisitionControllerModule>().firstOrNull()
        val capnoModule = modules.filterIsInstance<CapnoAcquisitionControllerModule>().firstOrNull()
        val beepModule = modules.filterIsInstance<PulseBeepAcquisitionControllerModule>().firstOrNull()

        // The alert module is built from the whole list, not from one picked module.
        val alertModule = AlertAcquisitionControllerModule.fromControllers(
            scope, modules
        )

        // Reset before the new collectors start, so sync state from the previous controller cannot
        // gate the new streams.
        ecgPpgWaveformSync.reset()

        // Each configure call resets its own box or chart synchronously before launching
        // collectors in the given scope.
        configureEcg(scope, ecgModule, hrvModule, beepModule)
        configurePpg(scope, ppgModule, hrvModule)
        configureNibp(scope, modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull())
        configureTemperature(scope, modules.filterIsInstance<TemperatureAcquisitionControllerModule>().firstOrNull())
        configureCapno(scope, capnoModule)
        configureAlert(scope, alertModule)

        // if we do not have PPG module spo2 stream should be simulated using a flowOf(0f)
        configureBeepPulse(scope, beepModule, ppgModule?.spo2Stream ?: flowOf(0f))
    }

    /**
     * With no alert module, nothing is launched, so alertState keeps its last value.
     */
    private fun configureAlert(scope: CoroutineScope, module: AlertAcquisitionControllerModule?) {
        module ?: return

        scope.launch {
            // The alert config is applied again whenever the patient species or the alert
            // preferences change.
            combineAndCollect(
                species,
                preferences.alertsConfig
            ) { species, alertsConfig -> applyAlertConfig(module, species, alertsConfig) }
        }

        scope.launch { monitorAlertState(module) }
    }

    /**
     * The PPG box goes into alert on either a PPG issue or an SpO2 issue. Each box keeps all its
     * other fields. The apnea flag is mirrored as is.
     */
    internal fun updateVisualAlerts(state : AcquisitionAlertState) {
        ecgBoxState.update {
            it.copy(
                isAlert = state.anyIssuesWithEcg
            )
        }
        ppgBoxState.update {
            it.copy(
                isAlert = state.anyIssuesWithPpg || state.anyIssuesWithSpo2
            )
        }
        temperatureBoxState.update {
            it.copy(
                isAlert = state.anyIssuesWithTemperature
            )
        }
        nibpBoxState.update {
            it.copy(
                isAlert = state.anyIssuesWithNibp
            )
        }
        capnoBoxState.update {
            it.copy(
                isAlert = state.anyIssuesWithCapno
            )
        }

        emitApneaAlert.update { state.apneaDetected }
    }
    
    /**
     * Clears the current buffers in place before configureEcg replaces the map. The chart keeps
     * its old entries, now empty, until a module supplies new leads.
     */
    private fun configureEcg(scope: CoroutineScope, ecgModule: EcgAcquisitionControllerModule?, hrvModule: HrvAcquisitionControllerModule?, beepModule : PulseBeepAcquisitionControllerModule?) {
        logger.d { "configuring ecg" }
        ecgBoxState.update { EcgBoxState.empty() }
        allSummaryEcgChartData.value.forEach { (_, chartBuffer) ->
            chartBuffer.reset()
        }

        // Launched even without modules. The box then shows lead-off ALL_ON and a bpm of 0, which
        // formats as a dash.
        scope.launch { collectEcgBox(ecgModule, hrvModule) }

        ecgModule?.let {ecgModule ->

            val leads = when (ecgModule.ecgDataType) {
                EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> EcgLead.getAll12Leads()
                EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> EcgLead.getMonitorLeads()
                EcgDataType.BIPOLARS_WITH_PAD -> EcgLead.getAgileLeads()
                EcgDataType.XYZ -> EcgLead.getHolter()
            }

            // Each buffer starts at 10,000 samples and doubles when it grows. applyEcgMaxSize,
            // triggered by the map update below, receives the new buffers.
            val buffers = List(leads.size) {
                CircularFloatArray(10_000, growable = true, growthFactor = 2)
            }

            // The leads and the buffers have the same size, and associateWith visits the leads in
            // order, so the counter pairs lead i with buffers[i]. The same leads and buffers are
            // passed to addEcgSampleToChartBuffers, which writes into exactly these map entries.
            allSummaryEcgChartData.update {
                var counter = 0
                leads.associateWith { buffers[counter++] }
            }

            // Paused samples are dropped before the sync check. Downsampling applies only to
            // samples that passed both filters.
            scope.launch {
                logger.d {"ECG downsampling factor: $ecgDownsamplingFactor"}
                ecgModule
                    .filteredDataStream
                    .filter { isPlaying.value }
                    .filter { ecgPpgWaveformSync.canAddEcg() }
                    .downSampling(ecgDownsamplingFactor)
                    .collect { sample -> addEcgSampleToChartBuffers(sample, leads.toList(), buffers) }
            }
        }

        // The ECG HRV history is cleared on every configuration. Without an HRV module, this
        // coroutine ends right after the reset.
        scope.launch {
            hrvEcgChartData.data.reset()
            hrvModule?.ecgCardiacFrequencyStream?.map { it.value.toFloat() }?.collect { addEcgHrvHeartRate(it) }
        }

        scope.launch { collectEcgBeeps(beepModule, this@MonitorAcquisitionDeviceViewModel) }
    }

    /**
     * The box and the chart are cleared before the check below, so a missing module leaves them
     * empty.
     */
    private fun configurePpg(scope: CoroutineScope, ppgModule: PpgAcquisitionControllerModule?, hrvModule: HrvAcquisitionControllerModule?) {
        logger.d { "configure ppg " }
        ppgBoxState.update { PpgBoxState.empty() }
        ppgChartData.reset()

        // PPG charting needs both modules. If either is missing, none of the PPG collectors start.
        if (ppgModule == null || hrvModule == null) return

        // Takes a snapshot of the module's rate. Later changes to the module's rate are not
        // followed.
        ppgSamplingRate.update { ppgModule.samplingRate.value }
        scope.launch { collectPpgBox(ppgModule, hrvModule) }

        // The pipeline has the same shape as the ECG one, gated by isPlaying and the PPG side of
        // the shared sync.
        scope.launch {

            logger.d { "PPG downsampling factor: $ppgDownsamplingFactor" }
            ppgModule
                .ppgSampleStream
                .filter { isPlaying.value }
                .filter { ecgPpgWaveformSync.canAddPpg() }
                .downSampling(ppgDownsamplingFactor)
                .collect { sample -> addPpgSampleToChart(sample) }
        }

        // Chart limits and the box percent are collected separately, each from its own
        // subscription to the module streams.
        scope.launch { collectPpgChartLimits(ppgModule) }
        scope.launch { collectPpgBoxPercent(ppgModule) }

        // The PPG HRV history is cleared, then filled with the pulse frequency values.
        scope.launch {
            hrvPpgChartData.data.reset()

            hrvModule.ppgPulseFrequencyStream.map { it.value.toFloat() }.collect { hrvPpgChartData.data.addData(it) }
        }

        scope.launch {
            // The latest reported count replaces the previous one; no count yet reads as 0.
            ppgModule.lostSamples.collect { lost ->
                ppgLostSamples.update { lost ?: 0 }
                logger.d { "PPG lost samples: $lost" }
            }
        }
    }

    /**
     * The box is cleared first; with no NIBP module it stays empty.
     */
    private fun configureNibp(scope: CoroutineScope, nibpModule: NibpAcquisitionControllerModule?) {
        nibpBoxState.update { NibpBoxState.empty() }
        nibpModule ?: return

        scope.launch {
            // The five inputs are the delegated NIBP flows, two of them mapped to display values.
            // Any change rebuilds the box through updateNibpBox.
            combineAndCollect(
                prepareResultsFlow(),
                nibpState,
                prepareTimeToNextMeasurementFlow(),
                nibpMode,
                currentBloodPressure,
                ::updateNibpBox
            )
        }
    }

    /**
     * Reduces the measurement map to the newest result and the one before it.
     */
    private fun prepareResultsFlow() = nibpMeasurements.map { nibpResultAndPrevious(it) }

    /**
     * Converts the remaining time into display text, or null.
     */
    private fun prepareTimeToNextMeasurementFlow() = timeToNextNibpMeasurement.map { timeToNextMeasurementText(it) }

    /**
     * Each pressure is turned into plain text with toString.
     */
    private fun toNibpResultForView(measurement: NibpMeasurementSummary): NibpResultForView {
        return NibpResultForView(
            systolic = measurement.bloodPressures.systolic.value.toString(),
            mean = measurement.bloodPressures.mean.value.toString(),
            diastolic = measurement.bloodPressures.diastolic.value.toString(),
        )
    }

    /**
     * The box is cleared first; with no module it stays empty.
     */
    private fun configureTemperature(scope: CoroutineScope, module: TemperatureAcquisitionControllerModule?) {
        logger.d { "configure temperature" }
        temperatureBoxState.update { TemperatureBoxState.empty() }
        module ?: return

        scope.launch { collectTemperature(module) }
    }

    /**
     * Box, chart and axis maximum are all reset before the module check, so they are cleared even
     * without a module.
     */
    private fun configureCapno(scope: CoroutineScope, capnoModule: CapnoAcquisitionControllerModule?) {
        logger.d { "configure capno" }
        capnoBoxState.update { CapnoBoxState.empty() }
        capnoChartData.data.reset()
        capnoMaxAxis.update { 30f }
        capnoModule ?: return

        scope.launch { collectCapnoBox(capnoModule) }
        // A new IntRef is created for each capno module, so whatever it holds starts fresh with
        // every configuration.
        scope.launch { capnoModule.co2Waveform.collect(CapnoChartCollector(this@MonitorAcquisitionDeviceViewModel, Ref.IntRef())) }
        scope.launch { capnoModule.state.collect { state -> capnoState.update { state } } }
        scope.launch {
            // As with PPG, the latest reported count replaces the previous one, and null reads as
            // 0.
            capnoModule.lostSamples.collect { lost ->
                capnoLostSamples.update { lost ?: 0 }
                logger.d { "Capno lost samples: $lost" }
            }
        }
    }

    /**
     * Runs on the Default dispatcher. The atomic beep frequency starts from the modulator's
     * calculated value and is handed to both the SpO2 collector and the player.
     */
    private fun configureBeepPulse(scope: CoroutineScope, beepModule: PulseBeepAcquisitionControllerModule?, spo2Stream: Flow<Float>) {
        beepModule ?: return

        scope.launch(Dispatchers.Default) {
            val beepFrequencyModulator = BeepFrequencySpo2Modulator()
            val beepFrequency = atomic(beepFrequencyModulator.calculateBeepFrequency())

            // Both child collectors are started before the beeper is allocated. An early return
            // does not cancel them, since the parent waits for its children.
            launch { collectBeepSource(beepModule) }
            launch { collectSpo2Frequency(spo2Stream, beepFrequency, beepFrequencyModulator) }

            // When no beeper can be allocated, no sound is played, but the beep source and SpO2
            // collectors keep running.
            val beeper = beeperEngine.allocateBeeper() ?: return@launch
            try {
                // A beep is played only after the three inputs are merged by BeepStateCombiner and
                // pass BeepSoundActiveFilter.
                combine(
                    beepModule.beepStream,
                    isPulseBeepSoundActive,
                    isAlertSnoozedInternal,
                    BeepStateCombiner()::invoke,
                ).collect(BeepSoundActiveFilter(BeepPulsePlayer(beeper, beepFrequency)))
            }
            finally {
                // The beeper is released whether collection finishes or is cancelled by the next
                // reconfiguration.
                beeper.release()
            }
        }
    }

    // -------------- MONITOR MODULES COLLECTORS -------------------------

    private suspend fun loadPatientBreed() {
        // Runs on the io dispatcher from init. Its result overwrites the null that init set.
        val loaded = repo.loadPatientBreedOrNull(acquisitionHandler.record.patientId, stringsRepository)
        breed.update { loaded }
    }

    private fun applyAlertConfig(
        alertModule: AlertAcquisitionControllerModule,
        species: KnownSpecies?,
        alertSettingsData: AlertsSettingsData,
    ) {
        // Only dog, cat and horse have their own alert settings; every other species, and a species
        // not known yet, falls back to the shared "other" config.
        val newAlertConfig = when (species) {
            KnownSpecies.DOG -> alertSettingsData.dog
            KnownSpecies.CAT -> alertSettingsData.cat
            KnownSpecies.HORSE -> alertSettingsData.horse
            KnownSpecies.UNKNOWN,
            KnownSpecies.MUSTELINA,
            KnownSpecies.RODENT,
            null,
                -> alertSettingsData.other
        }
        // The config is assigned directly to the module property. It is applied again on each
        // species or preferences emission.
        alertModule.alertConfig = newAlertConfig
    }

    /**
     * Forwards the module's alert state to the view model and clears the snooze when a new issue
     * appears. The alert state and the snooze are reset when the collection fails or is cancelled.
     */
    private suspend fun monitorAlertState(module: AlertAcquisitionControllerModule) {
        try {
            // The previous state starts empty, so the first state carrying any issue counts as new
            // and clears the snooze.
            var previousState = AcquisitionAlertState()
            module.alertState.collect { currentState ->
                val hasNewIssue = (!previousState.anyIssuesWithEcg && currentState.anyIssuesWithEcg) ||
                    (!previousState.anyIssuesWithPpg && currentState.anyIssuesWithPpg) ||
                    (!previousState.anyIssuesWithSpo2 && currentState.anyIssuesWithSpo2) ||
                    (!previousState.anyIssuesWithNibp && currentState.anyIssuesWithNibp) ||
                    (!previousState.anyIssuesWithTemperature && currentState.anyIssuesWithTemperature) ||
                    (!previousState.anyIssuesWithCapno && currentState.anyIssuesWithCapno) ||
                    (!previousState.apneaDetected && currentState.apneaDetected)
                // Example: ECG going from no issue to an issue clears an active snooze. An ECG
                // issue that was already present on the previous emission does not.
                if (hasNewIssue) {
                    isAlertSnoozedInternal.update { false }
                }

                previousState = currentState
                alertState.update { currentState }

                // The box alert flags are derived from the same state that was just published.
                updateVisualAlerts(currentState)
            }
        } catch (e: Throwable) {
            alertState.update { AcquisitionAlertState() }
            isAlertSnoozedInternal.update { false }
            throw e
        }
    }

    /**
     * Each box field is refreshed on a change in lead-off, bpm, gain or speed. Missing modules are
     * replaced by constant flows so the combine still emits.
     */
    private suspend fun collectEcgBox(
        ecgModule: EcgAcquisitionControllerModule?,
        hrvModule: HrvAcquisitionControllerModule?,
    ) {
        try {
            combineAndCollect(
                ecgModule?.ecgLeadOffStream ?: flowOf(EcgLeadOff.ALL_ON),
                hrvModule?.ecgCardiacFrequencyStream?.let { EcgBpmFlow(it) } ?: flowOf(0),
                summaryEcgGain,
                preferences.selectedSummaryEcgPpgSpeed,
            ) { leadOff, bpm, gain, speed ->
                ecgBoxState.update {
                    it.copy(
                        bpm = bpm.formatAsStringOrDashIfNullOrZero(),
                        leadOff = leadOff,
                        gain = gain.fullDisplayText,
                        speed = speed.fullDisplayText,
                    )
                }
            }
        } finally {
            // The box is cleared whether collection ends normally or with an error
            ecgBoxState.update { EcgBoxState.empty() }
        }
    }

    /**
     * Writes one sample of every lead into its buffer, leads[i] into buffers[i]. Under the Cabrera
     * system aVR is shown inverted, so its sign is flipped before buffering.
     */
    private fun addEcgSampleToChartBuffers(
        sample: EcgLeadData,
        leads: List<EcgLead>,
        buffers: List<CircularFloatArray>,
    ) {
        // Taken before adding samples, so the wrap check below compares against the position at
        // the start of this sample.
        val initialFirstBufferCursor = buffers.first().cursor
        // Read once per sample, so a change to the Cabrera setting takes effect from the next
        // sample on.
        val useCabreraSystem = preferences.useCabreraSystem.value
        leads.forEachIndexed { index, lead ->
            val value = when (lead) {
                EcgLead.D1 -> sample.d1
                EcgLead.D2 -> sample.d2
                EcgLead.D3 -> sample.d3
                EcgLead.aVR -> if (useCabreraSystem) -sample.aVR else sample.aVR
                EcgLead.aVL -> sample.aVL
                EcgLead.aVF -> sample.aVF
                EcgLead.V1 -> sample.v1
                EcgLead.V2 -> sample.v2
                EcgLead.V3 -> sample.v3
                EcgLead.V4 -> sample.v4
                EcgLead.V5 -> sample.v5
                EcgLead.V6 -> sample.v6
                EcgLead.PAD -> sample.pad
                EcgLead.X -> sample.x
                EcgLead.Y -> sample.y
                EcgLead.Z -> sample.z
            }
            // A lead the sample does not carry is written as 0, so every buffer advances together.
            buffers[index].addData(value ?: 0f)
        }
        // A cursor that moved backwards means the buffer wrapped around to the start of the screen
        if (buffers.first().cursor < initialFirstBufferCursor) {
            ecgPpgWaveformSync.endOfEcgScreenReached()
        }
    }

    /**
     * The rate is stored first, so the min and max computed below include it. Both are taken over
     * the whole stored HRV history, not only the newest value.
     */
    private fun addEcgHrvHeartRate(cardiacFrequencyBpm: Float) {
        hrvEcgChartData.data.addData(cardiacFrequencyBpm)
        val cardiacFrequencies = hrvEcgChartData.data.storage
        ecgBoxState.update { prev ->
            prev.copy(
                minBpm = cardiacFrequencies.minOrNullFilteringZeroes().formatAsStringOrDashIfNullOrZero(precision = 0),
                maxBpm = cardiacFrequencies.maxOrNull().formatAsStringOrDashIfNullOrZero(precision = 0),
            )
        }
    }

    /**
     * The box fields are refreshed when any of status, SpO2, perfusion or pulse changes. The
     * finally block empties the box on any kind of end.
     */
    private suspend fun collectPpgBox(
        ppgModule: PpgAcquisitionControllerModule,
        hrvModule: HrvAcquisitionControllerModule,
    ) {
        try {
            combineAndCollect(
                ppgModule.ppgStatusStream,
                ppgModule.spo2Stream,
                ppgModule.perfusionIndexStream,
                hrvModule.ppgPulseFrequencyStream.map { it.value },
            ) { status, spo2, perfusion, pulse ->
                ppgBoxState.update {
                    it.copy(
                        spo2 = spo2.formatAsStringOrDashIfNullOrZero(precision = 0),
                        perfusionIndex = perfusion.formatAsStringOrDashIfNullOrZero(suffix = "%"),
                        pulse = pulse.formatAsStringOrDashIfNullOrZero(),
                        status = status,
                    )
                }
            }
        } finally {
            ppgBoxState.update { PpgBoxState.empty() }
        }
    }

    private fun addPpgSampleToChart(ppgData: PpgAcquisitionData) {
        // The IR cursor is taken before the sample is added, so the wrap check compares it against
        // this sample's starting position.
        val screenResetCursor = ppgChartData.ir.data.cursor
        ppgChartData.addData(
            ppgData.ir,
            ppgData.red,
        )
        // The cursor moving back means the chart wrapped to the start of the screen; the wrap is
        // reported so the ECG and PPG waveforms stay in step across screens.
        if (ppgChartData.ir.data.cursor < screenResetCursor) {
            ecgPpgWaveformSync.endOfPpgScreenReached()
        }
    }

    /**
     * Publishes the IR minimum and maximum of every five seconds of samples as the chart limits.
     */
    private suspend fun collectPpgChartLimits(ppgModule: PpgAcquisitionControllerModule) {
        // Example: at 250 Hz, 5000 ms times 250, divided by 1000, gives batches of 1250 samples.
        // The rate is read once here.
        val refreshTime = 5.seconds

        val numSamples =
            ((refreshTime.inWholeMilliseconds * ppgModule.samplingRate.value) / 1000).toInt()

        // Fails when the sampling rate gives no sample within five seconds, for example below 0.2
        // Hz.
        require(numSamples > 0) { "size must be positive. Current given is $numSamples" }
        // Capacity is one more than the batch size, so a full batch fits without reallocation.
        val buffer = ArrayList<PpgAcquisitionData>(numSamples + 1)

        try {
            ppgModule.ppgSampleStream.collect(PpgChartLimitsBatchCollector(buffer, numSamples, this))
        } catch (e: Throwable) {
            // Flush the partial batch before rethrowing; NonCancellable lets the flush still update
            // the limits when the failure is a cancellation.
            if (buffer.isNotEmpty()) {
                withContext(NonCancellable) {
                    PpgChartLimitsFailureFlush(buffer, this@MonitorAcquisitionDeviceViewModel)()
                }
            }
            throw e
        }

        // After normal completion, any leftover samples short of a full batch are still flushed.
        if (buffer.isNotEmpty()) {
            withContext(NonCancellable) {
                PpgChartLimitsCompletionFlush(buffer, this@MonitorAcquisitionDeviceViewModel)()
            }
        }
    }

    /**
     * Each limits or sample emission recomputes where the latest sample lies between the limits.
     */
    private suspend fun collectPpgBoxPercent(ppgModule: PpgAcquisitionControllerModule) {
        // Example: limits of 100 and 300 with an IR value of 250 give 0.75. An IR value of 350
        // gives 1.25, which is clamped to 1. Null limits give 0.
        combineAndCollect(
            ppgModule.ppgStreamLimits,
            ppgModule.ppgSampleStream,
        ) { limits, sample ->
            val percent = if (limits == null) {
                0f
            } else {
                (sample.ir - limits.first) / (limits.second - limits.first)
            }

            ppgBoxState.update {
                it.copy(
                    percent = percent.coerceIn(0f, 1f)
                )
            }
        }
    }

    /**
     * This function is used to calculate the amount of samples to store in memory.
     */
    private suspend fun applyPpgMaxSize(
        speed: EcgSpeed,
        ppgNominalRate: Float,
        viewInfo: SizeAndDensity?,
        visibleCharts: Int,
    ) {
        // Zero width or height skips resizing. Each chart gets the view height divided by the
        // visible-chart count. The result is divided by the downsampling factor, so a factor of 2
        // halves the stored samples.
        viewInfo?.takeIf { it.widthPx != 0 && it.heightPx != 0 }?.let { info ->
            calculateChartMaxSamples(
                speed.speedValue,
                ppgNominalRate,
                (info.heightPx / visibleCharts.toFloat()).toInt(),
                info.widthPx,
                summaryEcgChartVerticalMillimeters
            ).div(ppgDownsamplingFactor).let { maxSize ->
                ppgChartData.setMaxSize(maxSize)
            }
        }
    }

    /**
     * Turns the charted measurements into the newest and second-newest results, for display.
     */
    private fun nibpResultAndPrevious(measurements: Map<Uuid, NibpMeasurementChartData>): ResultAndPrevious {
        // Sorted newest first by measurement time. Entries without a summary become empty results.
        val latestAndPrevious = measurements
            .values
            .sortedByDescending { it.measurementTime }

        // An empty map gives empty results for both current and previous; previous is also empty
        // when fewer than two measurements exist.
        val current = latestAndPrevious.firstOrNull()
            ?.summary
            ?.let { toNibpResultForView(it) }
            ?: NibpResultForView.empty()
        val previous = latestAndPrevious.getOrNull(1)
            ?.summary
            ?.let { toNibpResultForView(it) }
            ?: NibpResultForView.empty()

        // The newest result becomes last and the second newest becomes previous, matching the use
        // in updateNibpBox.
        return ResultAndPrevious(current, previous)
    }

    /**
     * Formats the remaining time as minutes and zero-padded seconds: 95 s gives "1:35", 5 s gives
     * "0:05". A null duration gives null.
     */
    private fun timeToNextMeasurementText(next: Duration?): String? =
        next?.toComponents { minutes, seconds, _ ->
            "$minutes:${seconds.toString().padStart(2, '0')}"
        }

    /**
     * The current pressure is rounded to an integer, so 87.6 shows as "88". All other fields are
     * copied as given.
     */
    private fun updateNibpBox(
        lastTwoResults: ResultAndPrevious,
        onlineState: NibpState,
        timeToNext: String?,
        automaticMode: NibpMode,
        currentBP: Float,
    ) {
        nibpBoxState.update {
            it.copy(
                latestResult = lastTwoResults.last,
                oldResult = lastTwoResults.previous,
                timeToNextMeasurement = timeToNext,
                pressure = currentBP.roundToInt().toString(),
                automaticMode = automaticMode,
                measurementState = onlineState,
            )
        }
    }

    /**
     * Temperature acquisition pipeline:
     * module temperature stream → temperature unit preference → formatted box state → reset on end.
     */
    private suspend fun collectTemperature(module: TemperatureAcquisitionControllerModule) {
        try {
            combineAndCollect(
                module.temperatureSampleStream,
                preferences.selectedTemperatureUnit,
            ) { data: TemperatureData, unit: TemperatureUnit ->
                val fahrenheit = resolveUseFahrenheit(unit)
                val unitSuffix = if (fahrenheit) "°F" else "°C"

                val t1 = if (fahrenheit) data.t1?.celsiusToFahrenheit() else data.t1
                val t2 = if (fahrenheit) data.t2?.celsiusToFahrenheit() else data.t2
                val delta = if (fahrenheit) data.delta?.celsiusDeltaToFahrenheitDelta() else data.delta

                temperatureBoxState.update { state ->
                    state.copy(
                        temp1 = t1.formatAsStringOrDashIfNullOrZero(),
                        temp2 = t2.formatAsStringOrDashIfNullOrZero(),
                        tempDelta = delta.formatAsStringOrDashIfNullOrZero(),
                        unitSuffix = unitSuffix,
                    )
                }
            }
        } finally {
            temperatureBoxState.update { TemperatureBoxState.empty() }
        }
    }

    private suspend fun collectCapnoBox(module: CapnoAcquisitionControllerModule) {
        try {
            combineAndCollect(
                module.capnoConnectionState,
                module.etcO2,
                module.inspiredCO2,
                module.respirationRate,
                module.state,
            ) { connection, etco2, ico2, respRate, capnoState ->
                // Warming up is checked first, so it wins when both warming up and zeroing report
                // true; with neither, the status text is empty.
                val capnoStatus = when {
                    capnoState?.isWarmingUp == true -> CapnoBoxStatus.WARMING_UP
                    capnoState?.isZeroing == true -> CapnoBoxStatus.CALIBRATING_ZERO
                    else -> CapnoBoxStatus.NORMAL
                }
                // Each status text is loaded as a string resource through a suspending call, once
                // per emission.
                val status = when (capnoStatus) {
                    CapnoBoxStatus.WARMING_UP -> getString(Res.string.warming_up)
                    CapnoBoxStatus.CALIBRATING_ZERO -> getString(Res.string.zeroing)
                    CapnoBoxStatus.NORMAL -> ""
                }
                // Null or zero readings show as a dash; the box shows only while a sensor is
                // connected.
                capnoBoxState.update {
                    it.copy(
                        ico2 = ico2.formatAsStringOrDashIfNullOrZero(),
                        etco2 = etco2.formatAsStringOrDashIfNullOrZero(),
                        respiratoryRate = respRate.formatAsStringOrDashIfNullOrZero(),
                        status = status,
                        isVisible = connection.isConnected,
                        capnoStatus = capnoStatus,
                    )
                }
            }
        } finally {
            capnoBoxState.update { CapnoBoxState.empty() }
        }
    }

    /**
     * Every change to the beep source preference is written straight to the module property. The
     * log line shows both the old and the new value.
     */
    private suspend fun collectBeepSource(pulseBeepModule: PulseBeepAcquisitionControllerModule) {
        preferences.selectedBeepSource.collect { source ->
            logger.d { "beep source changed from ${pulseBeepModule.selectedBeepSource} to $source" }
            pulseBeepModule.selectedBeepSource = source
        }
    }

}
