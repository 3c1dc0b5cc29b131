/*
 * Drives the NIBP (blood pressure) acquisition screen: it mirrors a controller module's state,
 * cuff pressure and waveform samples into its own StateFlows, and it runs the manual and interval
 * measurement schedules. It delegates the shared acquisition behaviour and the chart switching
 * (openOnlineChart, openHistoryChart) to the two objects passed to it. Each time the acquisition
 * controller changes, configureAcquisitionModule resets the local state and starts one collector
 * per module flow inside a scope that the next controller emission cancels. Measurement requests,
 * whether from the user or from the countdown that scheduleNextMeasurement runs, pass through
 * newRequestedProcedures, so they only reach a module while its collector from
 * configureAcquisitionModule is active.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.viewModels.NibpPatientInfoState
import vet.inpulse.app.acquisition.shared.utils.getControllerModule
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.viewModels.NibpAllCharts
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.loadPatientBreedOrNull
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.util.timeInterval

/**
 * durationShowingResultBeforeSwitchingToHistory is stored but not read by any member shown here;
 * scope, recordId, acquisitionHandler and connectionStatistics come from the delegated
 * acquisitionVM.
 */
class NibpAcquisitionViewModelImpl(
    acquisitionVM: AcquisitionViewModel,
    allChartsVM: NibpAllCharts,
    private val durationShowingResultBeforeSwitchingToHistory: Duration,
) : NibpAcquisitionViewModel,
    AcquisitionViewModel by acquisitionVM,
    KoinComponent,
    NibpAllCharts by allChartsVM {

    private val preferences: AppPreferences by inject()
    private val stringsRepository: StringsRepository by inject()
    private val repo: ClientDataRepository by inject()
    private val nibpCalculator: NibpCalculator by inject()

    private val logger = appAcquisitionLogModule.getLogger(this::class)

    /**
     * Holds the one pending countdown; scheduleNextMeasurement cancels it before starting a new
     * one, and Manual mode cancels it outright.
     */
    private var nextScheduledMeasurementJob: Job? = null
    /**
     * The single extra buffer slot lets tryEmit succeed while the collector is inside its 500 ms
     * delay; with the default SUSPEND overflow, a further request made while one is already
     * buffered makes tryEmit return false, and an emission made with no collector is dropped.
     */
    private val newRequestedProcedures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val persistence = acquisitionHandler.persistenceHandler

    override val breed: MutableStateFlow<PatientBreed?> = acquisitionVM.breed

    override val timeToNextNibpMeasurement: MutableStateFlow<Duration?> = MutableStateFlow(null)
    override val nibpMode: MutableStateFlow<NibpMode> = MutableStateFlow(NibpMode.Manual)

    override val isCalculatingNibpResult: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val isPerformingNibpProcedure: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val nibpLostSamples: MutableStateFlow<Int> = MutableStateFlow(0)
    /**
     * Combines connection statistics with the lost-sample count, and starts eagerly with the empty
     * value so the flow is never null before the first pair arrives.
     */
    override val debugData: StateFlow<AcquisitionDebugData?> = combine(
        connectionStatistics,
        nibpLostSamples
    ) { statistics, lostSamples ->
        AcquisitionDebugData(statistics, lostSamples)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        AcquisitionDebugData.empty
    )

    override val onlineNibpChartData: MutableStateFlow<WaveformData.Dynamic> = MutableStateFlow(WaveformData.Dynamic())
    override val nibpState: MutableStateFlow<NibpState?> = MutableStateFlow(NibpState.IDLE)
    override val currentBloodPressure: MutableStateFlow<Float> = MutableStateFlow(0f)
    /**
     * Set from the module's control state; it blocks waveform samples from reaching the chart and
     * feeds isInflatingCuff.
     */
    private val isCurrentlyControlling: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override val chartConfig: StateFlow<ChartSettingsData> = preferences.chartConfig

    override val isInflatingCuff: StateFlow<Boolean> = combine(
        isPerformingNibpProcedure,
        isCurrentlyControlling
    ) { performing, controlling ->
        performing && controlling
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        logger.d { "NibpAcquisitionViewModelImpl initialized: $this" }
        // collectLatest cancels the previous coroutineScope whenever a new controller is emitted,
        // which cancels every collector that configureAcquisitionModule launched for the old
        // module; coroutineScope only returns once all of them end, so each block runs until the
        // next emission.
        scope.launch {
            val loadedBreed = loadPatientBreedOrNull(repo, acquisitionHandler.record.patientId, stringsRepository)
            breed.update { loadedBreed }
            acquisitionHandler.acquisitionController.collectLatest {
                coroutineScope {
                    configureAcquisitionModule(getControllerModule<NibpAcquisitionControllerModule>())
                }
            }
        }
        // The record value is ignored; any change to the record or to its NIBP results re-sends
        // the full result list to updateHistory.
        scope.launch {
            combineAndCollect(
                repo.observeRecord(recordId),
                repo.observeNibpResults(recordId)
            ) { _, nibpResults ->
                updateHistory(nibpResults)
            }
        }
        loadPatientAndRecordInfo()
    }

    override val nibpAcquisitionThemeMode: StateFlow<ThemeMode> = preferences.nibpAcquisitionThemeMode

    override val nibpPatientInfoState: MutableStateFlow<NibpPatientInfoState> =
        MutableStateFlow(NibpPatientInfoState.empty())

    /**
     * Loads the full record once; if the load fails or the record has no patient, the state stays
     * empty, because only onSuccess is handled.
     */
    private fun loadPatientAndRecordInfo() {
        scope.launch {
            repo.loadFullNibpRecord(recordId, nibpCalculator).onSuccess { fullRecord ->
                val patient = fullRecord?.patient ?: return@onSuccess
                nibpPatientInfoState.update {
                    NibpPatientInfoState(
                        patient = NibpPatientInfoState.PatientDetails(
                            name = patient.patient.name,
                            ownerName = patient.patient.ownerName ?: "",
                            age = patient.patient.birthDate?.let { stringsRepository.getAge(it) } ?: "",
                            weight = stringsRepository.getWeight(patient.patient.weight),
                            species = getPatientSpeciesOrNull(patient, stringsRepository),
                            breed = getPatientBreedOrNull(patient, stringsRepository),
                        ),
                        clinicName = fullRecord.clinic?.name ?: "",
                        recordEndsAt = stringsRepository.getDateAtTime(fullRecord.record.recordEnd),
                        responsibleName = fullRecord.responsible?.name ?: ""
                    )
                }
            }
        }
    }

    override fun toggleNibpAcquisitionThemeMode() {
        preferences.toggleNibpAcquisitionThemeMode()
    }

    /**
     * Collects the persistence flow for as long as scope lives, and calls keepAlwaysRecording on
     * every handler it emits.
     */
    override fun keepAlwaysRecording() {
        scope.launch {
            persistence.collect { it.keepAlwaysRecording() }
        }
    }

    /**
     * The state is reset and the history chart opened before the null check, so a missing module
     * leaves the screen idle with no collectors running.
     */
    private fun CoroutineScope.configureAcquisitionModule(module: NibpAcquisitionControllerModule?) {
        logger.d { "configuring nibp module $module" }
        nibpState.update { NibpState.IDLE }
        isPerformingNibpProcedure.update { false }
        isCurrentlyControlling.update { false }
        currentBloodPressure.update { 0f }
        openHistoryChart()

        module ?: return
        // Counts the samples already dropped since the cuff control last stopped
        val counterDiscardFirstDataAfterControlling = atomic(0)

        // Control starting resets the discard counter, so the first two sample batches after
        // control ends are skipped again.
        launch {
            module.controlState.collect {
                val controlling = it.nibpIsControlling()
                isCurrentlyControlling.update { _ -> controlling }
                if (controlling) counterDiscardFirstDataAfterControlling.value = 0
            }
        }
        launch {
            module.isCalculatingResults.collect {
                isCalculatingNibpResult.update { _ -> it }
            }
        }
        launch {
            module.nibpState.collect {
                nibpState.update { _ -> it }
                isPerformingNibpProcedure.update { _ -> it == NibpState.PERFORMING_MEASUREMENT }
            }
        }
        // Batches are dropped while the cuff is being controlled, then the counter goes 0→1 on the
        // first batch and 1→2 on the second, and only the third and later batches are added to the
        // waveform; the counter also starts at 0 here, so the first two batches after
        // configuration are dropped too.
        launch(Dispatchers.Default) {
            module.samplesWithTimestamp.collect { samples ->
                if (isCurrentlyControlling.value) return@collect
                if (counterDiscardFirstDataAfterControlling.value < 2) {
                    counterDiscardFirstDataAfterControlling.incrementAndGet()
                } else {
                    onlineNibpChartData.value.data.add(samples.data, samples.timestamp)
                }
            }
        }
        launch {
            module.measurement.collect {
                currentBloodPressure.update { _ -> it }
            }
        }
        // Because collection is sequential, the 500 ms delay before marking the procedure as
        // performing also holds back the next buffered request.
        launch {
            newRequestedProcedures.collect {
                openOnlineChart()
                module.requestNibpProcedure()
                delay(500)
                isPerformingNibpProcedure.update { _ -> true }
            }
        }
        // launch inside the collectLatest lambda runs in this outer coroutine's scope, not in the
        // lambda's, so collectLatest does not cancel the interval loop; subJob is therefore
        // cancelled by hand on every mode change.
        launch {
            var subJob: Job? = null
            nibpMode.collectLatest { mode ->
                subJob?.let {
                    it.cancel()
                    subJob = null
                }
                when (mode) {
                    is NibpMode.Manual -> {
                        // The interval loop was already cancelled above; this also stops a
                        // countdown that is in progress and clears the displayed time.
                        nextScheduledMeasurementJob?.cancel()
                        timeToNextNibpMeasurement.update { null }
                    }

                    is NibpMode.FixedInterval -> {
                        // Requests a measurement now and starts the first countdown, then starts a
                        // fresh countdown every interval, each one cancelling any countdown still
                        // pending.
                        subJob = launch {
                            rescheduleNextMeasurementAndRequestProcedure(mode)
                            while (true) {
                                delay(mode.interval)
                                scheduleNextMeasurement(mode.interval)
                            }
                        }
                    }

                    is NibpMode.SleepInterval -> {
                        // Handled the same way as FixedInterval, using its interval.
                        subJob = launch {
                            rescheduleNextMeasurementAndRequestProcedure(mode)
                            while (true) {
                                delay(mode.interval)
                                scheduleNextMeasurement(mode.interval)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun changeNibpMode(mode: NibpMode) {
        nibpMode.update { mode }
    }

    /**
     * Clears the live waveform and shows the online chart before the request is queued for the
     * module collector.
     */
    override fun requestNibpProcedure() {
        onlineNibpChartData.value.data.reset()
        openOnlineChart()
        newRequestedProcedures.tryEmit(Unit)
    }

    /**
     * Local state resets at once; the module cancel runs on the io dispatcher and is skipped when
     * no module is available.
     */
    override fun cancelNibpProcedure() {
        nibpState.update { NibpState.IDLE }
        isPerformingNibpProcedure.update { _ -> false }
        isCurrentlyControlling.update { _ -> false }
        onlineNibpChartData.value.data.reset()
        openHistoryChart()
        scope.launch(AppDispatchers.io) {
            getControllerModule<NibpAcquisitionControllerModule>()?.cancelNibpProcedure()
        }
    }

    /**
     * For example, with an interval of 60s, onStart shows 60s, the following ticks show about 59s,
     * 58s, and so on, takeWhile ends the flow when the remaining time reaches zero, and then the
     * display is cleared and a measurement is requested.
     */
    private fun scheduleNextMeasurement(interval: Duration) {
        logger.d {
            "scheduling next measurement in $interval"
        }
        nextScheduledMeasurementJob?.cancel()
        nextScheduledMeasurementJob = scope.launch {
            // The remaining time comes from a monotonic elapsed time rather than from a tick
            // count, so late ticks do not make the countdown drift.
            val now = TimeSource.Monotonic.markNow()
            logger.d {
                ">> scheduling next measurement at ${now.elapsedNow() + interval}"
            }
            // Counts down once per second until the interval has elapsed
            timeInterval(1.seconds).onStart {
                timeToNextNibpMeasurement.update { _ -> interval }
            }.map {
                (interval - now.elapsedNow()).coerceAtLeast(Duration.ZERO)
            }.takeWhile {
                it > Duration.ZERO
            }.collect {
                timeToNextNibpMeasurement.update { _ -> it }
            }
            timeToNextNibpMeasurement.update { _ -> null }
            requestNibpProcedure()
        }
    }

    /**
     * Manual mode returns without scheduling anything; for the interval modes it starts the
     * countdown and then, after 100 ms, requests a measurement only if none is already being
     * performed.
     */
    private suspend fun rescheduleNextMeasurementAndRequestProcedure(mode: NibpMode) {
        val duration = when (mode) {
            is NibpMode.FixedInterval -> mode.interval
            is NibpMode.SleepInterval -> mode.interval
            is NibpMode.Manual -> return
        }
        scheduleNextMeasurement(duration)
        delay(100)
        if (!isPerformingNibpProcedure.value) {
            requestNibpProcedure()
        }
    }
}
