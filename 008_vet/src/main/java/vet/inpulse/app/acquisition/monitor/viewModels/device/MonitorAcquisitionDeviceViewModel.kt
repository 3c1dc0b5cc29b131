package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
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
    override val breed  = acquisitionVM.breed
    override val acquisitionHandler = acquisitionVM.acquisitionHandler
    override val recordId = acquisitionVM.recordId
    override val krafiksWaveformViewInfo = acquisitionVM.krafiksWaveformViewInfo

    private val beeperEngine : BeeperEngine by inject()
    internal val preferences : AppPreferences by inject()
    internal val repo : ClientDataRepository by inject()
    private val staticData : StaticDataDBConnector by inject()
    internal val stringsRepository : StringsRepository by inject()

    private val ecgPpgWaveformSync = EcgPpgWaveformSync()

    override val ecgBoxState = MutableStateFlow(EcgBoxState.empty())
    override val ppgBoxState = MutableStateFlow(PpgBoxState.empty())
    override val nibpBoxState = MutableStateFlow(NibpBoxState.empty())
    override val temperatureBoxState = MutableStateFlow(TemperatureBoxState.empty())
    override val capnoBoxState = MutableStateFlow(CapnoBoxState.empty())

    override val ppgSamplingRate = MutableStateFlow(250f)
    override val capnoMaxAxis = MutableStateFlow(30f)

    override val alertState = MutableStateFlow(AcquisitionAlertState())
    override val hrvSource = MutableStateFlow(HrvSource.ECG)
    override val chartPriorities = preferences.chartPriorities
    override val emitApneaAlert = MutableStateFlow(false)
    override val enabledChartTypes = preferences.enabledChartTypes
    private val isAlertSnoozedInternal = MutableStateFlow(false)
    override val isAlertSnoozed = isAlertSnoozedInternal.stateIn(scope, SharingStarted.Eagerly, false)

    // ECG (Summary)
    private val allSummaryEcgChartData = MutableStateFlow<Map<EcgLead, CircularFloatArray>>(emptyMap())
    override val summaryEcgChartData = combine(allSummaryEcgChartData, preferences.useCabreraSystem) { data, useCabrera ->
        data
            .filterKeys {
                // Whatever leads are buffered, the summary shows only D1 and D2. Their order and
                // display names follow the Cabrera preference.
                it == EcgLead.D1 || it == EcgLead.D2 // summary view shows only leads D1 and D2
            }
            .toList()
            .sortedBy(useCabrera)
            .associate { (lead, leadData) -> lead to OnlineEcgChartData(lead.displayName(useCabrera), leadData) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())
    override val summaryEcgGain = preferences.selectedSummaryEcgGain

    override val ppgChartData = PpgChartData(
        WaveformData.Dynamic(), WaveformData.Dynamic(),
    )

    private val hrvEcgChartData = WaveformData.Dynamic(CircularFloatArray(hrvHistorySize))
    private val hrvPpgChartData = WaveformData.Dynamic(CircularFloatArray(hrvHistorySize))
    /**
     * The initial HRV chart is picked from hrvSource once, at construction. Changing hrvSource
     * later does not reassign this flow here.
     */
    override val hrvChartData = MutableStateFlow(if (hrvSource.value == HrvSource.ECG) hrvEcgChartData else hrvPpgChartData)
    override val ppgChartLimits = MutableStateFlow<Pair<Float, Float>?>(null)
    override val capnoChartData = WaveformData.Dynamic()

    override val chartsViewMode = MutableStateFlow<MonitorChartsViewMode>(MonitorChartsViewMode.SUMMARY)
    override val canRecord = acquisitionVM.canRecord
    override val isPlaying = MutableStateFlow<Boolean>(true)
    override val isPulseBeepSoundActive = MutableStateFlow<Boolean>(true)
    override val capnoState = MutableStateFlow<CapnoState?>(null)

    private val ppgLostSamples = MutableStateFlow(0)
    private val capnoLostSamples = MutableStateFlow(0)
    override val monitorPatientInfoState = MutableStateFlow(MonitorPatientInfoState.empty())

    private data class LostSamplesData(
        val ecg: Int = 0,
        val ppg: Int = 0,
        val nibp: Int = 0,
        val capno: Int = 0
    )

    private val allLostSamples : Flow<LostSamplesData> = combine(ecgLostSamples, ppgLostSamples, nibpLostSamples, capnoLostSamples) {
            ecg, ppg, nibp, capno ->
        LostSamplesData(
            ecg = ecg,
            ppg = ppg,
            nibp = nibp,
            capno = capno,
        )
    }

    override val debugData = combine(
        connectionStatistics,
        allLostSamples,
        actualEcgSamplingRate,
    ) { connectionStatistics, lostSamplesData, actualEcgSamplingRate ->
        AcquisitionDebugData(
            connectionStatistics = connectionStatistics,
            lostSamplesData = lostSamplesData,
            actualEcgSamplingRate = actualEcgSamplingRate,
        )
    }.stateIn(scope, SharingStarted.Eagerly, AcquisitionDebugData.empty)
    override val chartConfig: StateFlow<ChartSettingsData> = preferences.chartConfig
    override val patientSpecies = acquisitionVM.species
    override val patientBreed = acquisitionVM.breed

    private val persistence = acquisitionHandler.persistenceHandler
    /**
     * The time follows the current persistence handler and shows "00:00" while no handler exists.
     */
    override val totalRecordedTime = persistence.flatMapLatest { it?.totalRecordedTime ?: flowOf("00:00") }.stateIn(scope, SharingStarted.Eagerly, "00:00")
    override val recordingState = persistence.flatMapLatest { it?.recordingState ?: flowOf(RecordingState.IDLE) }.stateIn(scope, SharingStarted.Eagerly, RecordingState.IDLE)

    private val summaryChartVerticalSquaresInGrid = 6
    // in milimiters = squares * 5
    override val summaryEcgChartVerticalMillimeters = summaryChartVerticalSquaresInGrid * 5

    private val showAllEnableCharts = MutableStateFlow <Boolean> (false)

    override val visibleChartsCount: StateFlow<Int> = combine(
        chartPriorities,
        enabledChartTypes,
        capnoBoxState,
        krafiksWaveformViewInfo,
        showAllEnableCharts,
    ) { priorities, enabled, capnoState, viewInfo, showAllEnabled ->

        if (viewInfo == null) return@combine 0

        // A chart counts only if it is enabled. Capno counts only while its box is visible. The
        // order of chartPriorities is kept.
        val availablePriorities = priorities.filter {
            type -> enabled.contains(type) && (type != MonitorAcquisitionChartType.CAPNO || capnoState.isVisible)
        }

        // When every enabled chart is shown, the height limits are skipped entirely.
        if (showAllEnabled) {
            return@combine availablePriorities.size
        }

        val density = viewInfo.density.density
        logger.d { "Density for visible charts calculation: $density" }

        // Each chart needs at least 70dp. For example, at density 2.0 and heightPx 1000, 1000 /
        // 140 = 7.14, which truncates to 7 charts.
        val minHeightPerChart = density * 70 // min 70dp per chart

        val maxChartsByMinHeight = (viewInfo.heightPx / minHeightPerChart).toInt()

        val baseVisibleCount = min(availablePriorities.size, maxChartsByMinHeight)

        val h = viewInfo.heightPx
        // show fewer charts on shorter views
        val finalCount = when {
            h < 450 -> baseVisibleCount - 3
            h < 650 -> baseVisibleCount - 2
            h < 850 -> baseVisibleCount - 1
            else -> baseVisibleCount
        }

        // The subtractions above can go to zero or below, so the result is clamped to at least 1
        // once a view size exists.
        finalCount.coerceAtLeast(1)
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    init {
        logger.d { "MonitorAcquisitionDeviceViewModel created: $this" }

        resetModules(scope)
        // The breed is cleared when this view model is created, and this also changes the shared
        // flow on acquisitionVM, since breed is the same object.
        breed.update { null }

        // Module setup runs before the controller collection and again in the finally block, so
        // every box state and chart buffer starts empty and returns to empty whenever the
        // controller collection ends, whether normally, on failure or on cancellation.
        scope.launch {
            try {
                withContext(AppDispatchers.io) {
                    loadAcquisitionControllerInBackground(this@MonitorAcquisitionDeviceViewModel)
                }

                // Each new controller value re-runs configureModules with that controller's
                // modules. configureModules clears the box states and chart buffers before it
                // launches the new collectors.
                acquisitionHandler.acquisitionController.collect {
                    acquisitionControllerCollector(this@MonitorAcquisitionDeviceViewModel, this, it)
                }
            }
            finally {
                // This resets on the launched coroutine's own scope, not the view model scope.
                // Jobs started by configureModules during the reset are therefore children of a
                // coroutine that is already finishing.
                resetModules(this)
            }
        }

        scope.launch {
            combineAndCollect(
                preferences.selectedSummaryEcgPpgSpeed,
                nominalEcgSamplingRate,
                krafiksWaveformViewInfo,
                visibleChartsCount,
                allSummaryEcgChartData,
                summaryEcgCombiner(this@MonitorAcquisitionDeviceViewModel)
            )
        }
        scope.launch {
            combineAndCollect(
                preferences.selectedSummaryEcgPpgSpeed,
                ppgSamplingRate,
                krafiksWaveformViewInfo,
                visibleChartsCount,
                ppgSummaryCombiner(this@MonitorAcquisitionDeviceViewModel)
            )
        }
        scope.launch {combineAndCollect(
            preferences.selectedSummaryCapnoSpeed,
            krafiksWaveformViewInfo,
            capnoSummaryCombiner(this@MonitorAcquisitionDeviceViewModel)
        ) }

        loadPatientAndRecordInfo()
    }

    override val anestheticAcquisitionThemeMode = preferences.monitorAcquisitionThemeMode

    // loads patient and record info and sets it in the monitorPatientInfoState
    private fun loadPatientAndRecordInfo() {
        scope.launch {
            // If loading the record fails, or the record has no patient, monitorPatientInfoState
            // keeps its empty value.
            repo.loadFullAnestheticRecord(recordId).getOrNull()?.let { fullRecord ->
                fullRecord.patient?.let { patient ->
                    val patient = MonitorPatientInfoState.PatientDetails(
                        name = patient.patient.name,
                        owner = patient.patient.ownerName ?: "",
                        patientAge = patient.patient.birthDate?.let {
                            stringsRepository.getAge(it)
                        } ?: "",
                        patientWeight = stringsRepository.getWeight(patient.patient.weight),
                        species = patient.getPatientSpeciesOrNull(stringsRepository),
                        breed = patient.getPatientBreedOrNull(stringsRepository)
                    )

                    val state = MonitorPatientInfoState(
                        patientDetails = patient,
                        establishmentName = fullRecord.establishment?.name ?: "",
                        recordDateTime = stringsRepository.getDateAtTime(fullRecord.record.recordEnd),
                        anestheticPlanName = fullRecord.responsible?.name ?: "",
                        surgeonName = fullRecord.surgeon?.name ?: "",
                        auxiliary1Name = fullRecord.auxiliary1?.name ?: "",
                        auxiliary2Name = fullRecord.auxiliary2?.name ?: "",
                    )
                    monitorPatientInfoState.update { state }
                }
            }
        }
    }

    private fun resetModules(scope: CoroutineScope) {
        configureModules(scope, listOf())
    }

    override fun toggleAnestheticAcquisitionThemeMode() {
        preferences.toggleMonitorAcquisitionThemeMode()
    }

    override fun startRecording() {
        // With no persistence handler, start and stop do nothing.
        val handler = persistence.value
        handler?.startRecording()
    }

    override fun stopRecording() {
        val handler = persistence.value
        handler?.stopRecording()
    }

    override fun snoozeAlert() {
        // Each call flips the snooze state, so a second call cancels the snooze.
        isAlertSnoozedInternal.update { !it }
    }

    override fun toggleChartsViewMode(newMode: MonitorChartsViewMode) {
        chartsViewMode.update {
            // Selecting the mode that is already active returns to SUMMARY.
            if(it == newMode) MonitorChartsViewMode.SUMMARY else newMode
        }
    }

    override fun showAllEnabledCharts(show: Boolean) {
        showAllEnableCharts.update {
            show
        }
    }

    override fun calibratePpgGain() {
        logger.d { "calibrating ppg gain" }

        // Only the first PPG module of the current controller is calibrated. With no controller or
        // no PPG module, an error is emitted instead.
        val ppgModule = acquisitionHandler.acquisitionController.value?.modules?.filterIsInstance<PpgAcquisitionControllerModule>()?.firstOrNull()

        if (ppgModule == null) {
            emitError(PpgAcquisitionError.FailedToCalibratePpgGain)
            return
        }
        logger.d { "Starting PPG Gain calibration" }
        ppgModule.startPpgCalibration()
    }

    override fun changeHrvSource(newSource: HrvSource) {
        hrvSource.update { newSource }
    }

    override fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity) {
        return acquisitionVM.updateKrafiksWaveformViewInfo(viewInfo)
    }

    // -------------- MONITOR MODULES CONFIGURATION -------------------------
    internal fun configureModules(scope: CoroutineScope, modules: List<AcquisitionControllerModule>) {

        val ecgModule = modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull()
        val ppgModule = modules.filterIsInstance<PpgAcquisitionControllerModule>().firstOrNull()
        val hrvModule = modules.filterIsInstance<HrvAcquisitionControllerModule>().firstOrNull()
        val capnoModule = modules.filterIsInstance<CapnoAcquisitionControllerModule>().firstOrNull()
        val beepModule = modules.filterIsInstance<PulseBeepAcquisitionControllerModule>().firstOrNull()

        // The alert module is built from the full module list. configureAlert returns without
        // launching anything if fromControllers gives null.
        val alertModule = AlertAcquisitionControllerModule.fromControllers(
            scope, modules
        )

        // The ECG/PPG waveform sync is reset before any collector is launched, so samples from a
        // previous controller cannot be aligned against the new streams.
        ecgPpgWaveformSync.reset()

        configureEcg(scope, ecgModule, hrvModule, beepModule)
        configurePpg(scope, ppgModule, hrvModule)
        configureNibp(scope, modules.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull())
        configureTemperature(scope, modules.filterIsInstance<TemperatureAcquisitionControllerModule>().firstOrNull())
        configureCapno(scope, capnoModule)
        configureAlert(scope, alertModule)

        // if we do not have PPG module spo2 stream should be simulated using a flowOf(0f)
        configureBeepPulse(scope, beepModule, ppgModule?.spo2Stream ?: flowOf(0f))
    }

    private fun configureAlert(scope: CoroutineScope, module: AlertAcquisitionControllerModule?) {
        module ?: return

        scope.launch {
            combineAndCollect(
                species,
                preferences.alertsConfig,
                configureAlertCombiner(module)
            )
        }

        scope.launch (block = configureAlertMonitor(module, this@MonitorAcquisitionDeviceViewModel))
    }

    internal fun updateVisualAlerts(state : AcquisitionAlertState) {
        ecgBoxState.update {
            it.copy(
                anyIssues = state.anyIssuesWithEcg
            )
        }
        ppgBoxState.update {
            // The PPG box is flagged for issues with either the PPG signal or SpO2.
            it.copy(
                anyIssues = state.anyIssuesWithPpg || state.anyIssuesWithSpo2
            )
        }
        temperatureBoxState.update {
            it.copy(
                anyIssues = state.anyIssuesWithTemperature
            )
        }
        nibpBoxState.update {
            it.copy(
                anyIssues = state.anyIssuesWithNibp
            )
        }
        capnoBoxState.update {
            it.copy(
                anyIssues = state.anyIssuesWithCapno
            )
        }

        emitApneaAlert.update { state.apneaDetected }
    }
    
    private fun configureEcg(scope: CoroutineScope, ecgModule: EcgAcquisitionControllerModule?, hrvModule: HrvAcquisitionControllerModule?, beepModule : PulseBeepAcquisitionControllerModule?) {
        logger.d { "configuring ecg" }
        // The ECG monitor and beep coroutines are launched even when ecgModule is null, and each
        // one receives the nullable module.
        ecgBoxState.update { EcgBoxState.empty() }
        // The old buffers are reset in place before the map is replaced below. Anything still
        // holding the previous map therefore sees empty data, not stale samples.
        allSummaryEcgChartData.value.forEach { (_, chartBuffer) ->
            chartBuffer.reset()
        }

        scope.launch(block = configureEcgMonitor(ecgModule, hrvModule, this@MonitorAcquisitionDeviceViewModel))

        ecgModule?.let {ecgModule ->

            val leads = when (ecgModule.ecgDataType) {
                EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> EcgLead.all12Leads
                EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> EcgLead.monitorLeads
                EcgDataType.BIPOLARS_WITH_PAD -> EcgLead.agileLeads
                EcgDataType.XYZ -> EcgLead.holter
            }

            val buffers = List(leads.size) {
                // Each summary lead keeps up to 10,000 samples in a circular buffer, so the oldest
                // samples are overwritten once it is full.
                CircularFloatArray(10_000)
            }

            // The leads and the buffers have the same size, and associateWith visits the leads in
            // order, so the counter pairs lead i with buffers[i]. The same buffers list is passed
            // to chartBufferCollector, which writes into exactly these map entries.
            allSummaryEcgChartData.update {
                var counter = 0
                leads.associateWith { buffers[counter++] }
            }

            scope.launch {
                logger.d {"ECG downsampling factor: $ecgDownsamplingFactor"}
                ecgModule
                    .filteredDataStream
                    .filter(ecgFilter(this@MonitorAcquisitionDeviceViewModel))
                    .filter(ecgSampleFilter(this@MonitorAcquisitionDeviceViewModel))
                    .downSampling(ecgDownsamplingFactor)
                    .collect(chartBufferCollector(buffers, this@MonitorAcquisitionDeviceViewModel))
            }
        }

        scope.launch {
            hrvEcgChartData.data.reset()
            // With no HRV module, this coroutine only clears the ECG HRV chart and then finishes.
            hrvModule?.ecgCardiacFrequencyStream?.map { ecgCardiacFrequencyMapper(it) }?.collect(ecgCardiacFrequencyCollector(this@MonitorAcquisitionDeviceViewModel))
        }

        scope.launch(block = configureEcgBeep(beepModule, this@MonitorAcquisitionDeviceViewModel))
    }

    private fun configurePpg(scope: CoroutineScope, ppgModule: PpgAcquisitionControllerModule?, hrvModule: HrvAcquisitionControllerModule?) {
        logger.d { "configure ppg " }
        ppgBoxState.update { PpgBoxState.empty() }
        ppgChartData.reset()

        // PPG charts and collectors need both the PPG module and the HRV module. If either one is
        // missing, only the cleared box state and chart data remain.
        if (ppgModule == null || hrvModule == null) return

        // The sampling rate is read once from the module's current value, when the module is
        // configured. The summary combiner recomputes from ppgSamplingRate.
        ppgSamplingRate.update { ppgModule.samplingRate.value.toFloat() }
        scope.launch(block = configurePpgPrepare(ppgModule, hrvModule, this@MonitorAcquisitionDeviceViewModel))

        scope.launch {

            logger.d { "PPG downsampling factor: $ppgDownsamplingFactor" }
            ppgModule
                .ppgSampleStream
                .filter(ppgFilter(this@MonitorAcquisitionDeviceViewModel))
                .filter(ppgSampleFilter(this@MonitorAcquisitionDeviceViewModel))
                .downSampling(ppgDownsamplingFactor)
                .collect(
                    ppgSampleCollector(this@MonitorAcquisitionDeviceViewModel)
                )
        }

        scope.launch(block = configurePpgSpo2(ppgModule, this@MonitorAcquisitionDeviceViewModel))
        scope.launch(block = configurePpgPulse(ppgModule, this@MonitorAcquisitionDeviceViewModel))

        scope.launch {
            hrvPpgChartData.data.reset()

            hrvModule.ppgPulseFrequencyStream.map { ppgPulseFrequencyMapper(it) }.collect(ppgPulseFrequencyCollector(this@MonitorAcquisitionDeviceViewModel))
        }

        scope.launch(block = configurePpgHrv(ppgModule, this@MonitorAcquisitionDeviceViewModel))
    }

    private fun configureNibp(scope: CoroutineScope, nibpModule: NibpAcquisitionControllerModule?) {
        // The NIBP box is cleared even when there is no NIBP module, so values from a previous
        // device do not remain.
        nibpBoxState.update { NibpBoxState.empty() }
        nibpModule ?: return

        scope.launch {
            combineAndCollect(
                prepareResultsFlow(),
                nibpState,
                prepareTimeToNextMeasurementFlow(),
                nibpMode,
                currentBloodPressure,
                nibpCombiner(this@MonitorAcquisitionDeviceViewModel)
            )
        }
    }

    private fun prepareResultsFlow() = nibpMeasurements.map { nibpResultAndPrevious(it) }

    private fun prepareTimeToNextMeasurementFlow() = timeToNextNibpMeasurement.map { timeToNextMeasurementText(it) }

    private fun toNibpResultForView(measurement: NibpMeasurementSummary): NibpResultForView {
        return NibpResultForView(
            systolic = measurement.bloodPressures.systolic.toString(),
            mean = measurement.bloodPressures.mean.toString(),
            diastolic = measurement.bloodPressures.diastolic.toString(),
        )
    }

    private fun configureTemperature(scope: CoroutineScope, module: TemperatureAcquisitionControllerModule?) {
        logger.d { "configure temperature" }
        temperatureBoxState.update { TemperatureBoxState.empty() }
        module ?: return

        scope.launch(block = configureTemperatureMonitor(module, this@MonitorAcquisitionDeviceViewModel))
    }

    private fun configureCapno(scope: CoroutineScope, capnoModule: CapnoAcquisitionControllerModule?) {
        logger.d { "configure capno" }
        capnoBoxState.update { CapnoBoxState.empty() }
        capnoChartData.data.reset()
        // 30 is the capno axis maximum used before any capno data arrives. It matches the initial
        // value of capnoMaxAxis.
        capnoMaxAxis.update { 30f }
        capnoModule ?: return

        scope.launch(block = configureCapnoMonitor4(capnoModule, this@MonitorAcquisitionDeviceViewModel))
        scope.launch(block = configureCapnoMonitor5(capnoModule, this@MonitorAcquisitionDeviceViewModel))
        scope.launch(block = configureCapnoMonitor6(capnoModule, this@MonitorAcquisitionDeviceViewModel))
        scope.launch(block = configureCapnoMonitor7(capnoModule, this@MonitorAcquisitionDeviceViewModel))
    }

    private fun configureBeepPulse(scope: CoroutineScope, beepModule: PulseBeepAcquisitionControllerModule?, spo2Stream: Flow<Float>) {
        beepModule ?: return

        // Beep work runs on Dispatchers.Default. The beeper allocated here is released in finally,
        // so it is freed when this coroutine ends or is cancelled.
        scope.launch(Dispatchers.Default) {
            val beepFrequencyModulator = BeepFrequencySpo2Modulator()
            // The beep frequency is atomic because the SpO2 collector writes it and the beep
            // collector reads it, and these run in separate coroutines on a multi-threaded
            // dispatcher.
            val beepFrequency = atomic(beepFrequencyModulator.calculateBeepFrequency())

            launch(block = beepFrequencyUpdater(beepModule, this@MonitorAcquisitionDeviceViewModel))
            launch(block = beepFrequencySpo2Collector(spo2Stream, beepFrequency, beepFrequencyModulator))

            val beeper = beeperEngine.allocateBeeper()
            try {
                combine(
                    beepModule.beepStream,
                    isPulseBeepSoundActive,
                    isAlertSnoozedInternal,
                    beepCombiner(),
                ).filter(beepFilter()).collect(beepCollector(beeper, beepFrequency))
            }
            finally {
                beeper.release()
            }
        }
    }

}
