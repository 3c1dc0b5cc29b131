/*
 * Backs a non-invasive blood pressure acquisition screen by mirroring the NIBP module of the
 * current acquisition controller into state flows for the UI; general acquisition and chart
 * behaviour come from the two delegates passed in. Each time the controller changes,
 * configureAcquisitionModule resets the live state and starts collectors inside a coroutineScope,
 * and collectLatest cancels that scope on the next change. Procedure requests pass through a
 * one-slot shared flow to a single collector that calls the module. The interval modes chain
 * scheduleNextMeasurement, which counts down and then requests again. A successful result is shown
 * in review and then returns to history after the configured delay.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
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
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.nibp.viewModels.NibpAllCharts
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.loadPatientBreedOrNull
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.util.timeInterval
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * The delay given in the constructor controls how long a new successful result stays in review
 * before the chart returns to history, unless the user has moved elsewhere.
 */
internal class NibpAcquisitionViewModelImpl(
  acquisitionVM: AcquisitionViewModel,
  allChartsVM: NibpAllCharts,
  private val durationShowingResultBeforeSwitchingToHistory: Duration,
) : NibpAcquisitionViewModel,
  KoinComponent,
  AcquisitionViewModel by acquisitionVM,
  NibpAllCharts by allChartsVM {
  private val preferences: AppPreferences by inject()
  private val stringsRepository: StringsRepository by inject()
  private val repo: ClientDataRepository by inject()
  private val nibpCalculator: NibpCalculator by inject()

  private val logger = appAcquisitionLogModule.getLogger(this::class)

  /**
   * With no replay and one extra buffer slot, tryEmit succeeds while the slot is free; further
   * requests made while one is pending are dropped, and requests sent when no collector exists are
   * lost.
   */
  private val newRequestedProcedures = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
  /**
   * Holds the remaining countdown while an interval mode waits, and null when nothing is
   * scheduled.
   */
  override val timeToNextNibpMeasurement = MutableStateFlow<Duration?>(null)

  override val nibpMode = MutableStateFlow<NibpMode>(NibpMode.Manual)
  override val isCalculatingNibpResult = MutableStateFlow(false)
  override val nibpLostSamples = MutableStateFlow(0)

  /**
   * Rebuilt each time either the connection statistics or the lost-sample count changes; sampling
   * rate is always reported as null here.
   */
  override val debugData = combine(
    connectionStatistics,
    nibpLostSamples,
  ) { statistics, lostSamples ->
    AcquisitionDebugData(
      uploadRate = statistics.recentBytesTransmittedPerSecond,
      downloadRate = statistics.recentBytesReceivedPerSecond,
      samplingRate = null,
      lostNibpSamples = lostSamples,
    )
  }.stateIn(scope, SharingStarted.Eagerly, AcquisitionDebugData.empty)

  override val onlineNibpChartData = MutableStateFlow(WaveformData.Dynamic())
  override val nibpState: MutableStateFlow<NibpState> = MutableStateFlow(NibpState.IDLE)
  /**
   * True whenever the module reports any state other than IDLE, including a state set
   * optimistically by cancelNibpProcedure.
   */
  override val isPerformingNibpProcedure = nibpState.map { it != NibpState.IDLE }
    .stateIn(scope, SharingStarted.Eagerly, false)
  override val currentBloodPressure = MutableStateFlow(0f)

  override val chartConfig = preferences.chartConfig

  override val nibpAcquisitionThemeMode = preferences.nibpAcquisitionThemeMode

  override val nibpPatientInfoState = MutableStateFlow(NibpPatientInfoState.empty())

  init {
    logger.d { "NibpAcquisitionViewModelImpl initialized: $this" }
    scope.launch {
      // The breed is loaded before controller collection starts, so the module is not configured
      // until this lookup returns.
      val loadedBreed = repo.loadPatientBreedOrNull(acquisitionHandler.record.patientId, stringsRepository)
      breed.update { loadedBreed }
      acquisitionHandler.acquisitionController.collectLatest { controller ->
        // reconfigure whenever the acquisition controller changes
        coroutineScope {
          configureAcquisitionModule(
            controller?.modules?.filterIsInstance<NibpAcquisitionControllerModule>()?.firstOrNull()
          )
        }
      }
    }
    // The record emission is ignored by the lambda; only the NIBP results are passed to
    // updateNibpMeasurements.
    scope.launch {
      combineAndCollect(
        repo.observeRecord(recordId),
        repo.observeNibpResults(recordId),
      ) { _, nibpResults ->
        updateNibpMeasurements(nibpResults)
      }
    }
    loadPatientAndRecordInfo()
  }

  private fun loadPatientAndRecordInfo() {
    scope.launch {
      val fullRecordResult = repo.loadFullNibpRecord(recordId, nibpCalculator)
      // If loading fails, or the record or its patient is null, nibpPatientInfoState stays at its
      // empty value.
      fullRecordResult.onSuccess { fullRecord ->
        fullRecord?.let { record ->
          record.patient?.let { patient ->
            val patientName = patient.patient.name
            /**
             * Missing owner and birth date become empty strings rather than null.
             */
            val patientOwner = patient.patient.ownerName ?: ""
            val patientAge = patient.patient.birthDate?.let { stringsRepository.getAge(it) } ?: ""
            val patientWeight = stringsRepository.getWeight(patient.patient.weight)
            val patientSpecies = patient.getPatientSpeciesOrNull(stringsRepository)
            val patientBreed = patient.getPatientBreedOrNull(stringsRepository)

            val patientDetails = NibpPatientInfoState.PatientDetails(
              name = patientName,
              ownerName = patientOwner,
              age = patientAge,
              weight = patientWeight,
              species = patientSpecies,
              breed = patientBreed,
            )

            /**
             * Replaces the whole state in one step, so observers never see patient details without
             * clinic and exam data.
             */
            nibpPatientInfoState.update {
              NibpPatientInfoState(
                patient = patientDetails,
                establishmentName = record.clinic?.name ?: "",
                examDateTime = stringsRepository.getDateAtTime(record.record.recordEnd),
                responsibleVetName = record.responsible?.name ?: "",
              )
            }
          }
        }
      }
    }
  }

  override fun toggleNibpAcquisitionThemeMode() {
    preferences.toggleNibpAcquisitionThemeMode()
  }

  override fun keepAlwaysRecording() {
    // Every non-null persistence handler emitted is told to start recording; the collector runs
    // until the scope ends, and each call adds another collector.
    scope.launch { acquisitionHandler.persistenceHandler.collect { it?.startRecording() } }
  }

  /**
   * Kept in the view-model scope, so it outlives the per-controller collectors and must be
   * cancelled explicitly.
   */
  private var nextScheduledMeasurementJob: Job? = null

  /**
   * The receiver scope is the coroutineScope opened in init, so every job launched here is
   * cancelled when the controller changes.
   */
  private fun CoroutineScope.configureAcquisitionModule(module: NibpAcquisitionControllerModule?) {
    logger.d { "configuring nibp module $module" }

    // The reset runs before the null check, so switching to a controller without an NIBP module
    // still clears the live pressure and chart.
    nibpState.update { NibpState.IDLE }
    currentBloodPressure.update { 0f }
    changeCurrentChartToHistory()

    module ?: return
    launch {
      module.nibpOnlineStateStream.collect { state -> nibpState.update { state } }
    }

    launch {
      module.lostSamples.collect { lostSamples -> nibpLostSamples.update { lostSamples } }
    }

    // Samples are appended to the live waveform off the main dispatcher, so a burst of pressure
    // data does not block UI collectors. The live pressure shown is the latest sample's.
    launch(Dispatchers.Default) {
      module.nibpOnlineOscilometryStream.collect { sample ->
        currentBloodPressure.update { sample.bloodPressure }
        // The flow's value is never reassigned, so collectors of the StateFlow get no new
        // emission; samples are appended to the waveform object it holds.
        onlineNibpChartData.value.data.addData(sample.oscillometry)
      }
    }

    launch {
      // A running history switch is replaced when a newer result arrives.
      var historySwitchJob: Job? = null
      // Example: a Success with id X opens review of X; if the view is still on X after the delay,
      // it returns to history, and a newer Success cancels the pending switch first.
      module.nibpResultStream.collect { result ->
        isCalculatingNibpResult.update { result is NibpCalculatorOutput.Calculating }
        if (result is NibpCalculatorOutput.Success) {
          addNibpMeasurement(result)
          lastFinishedResultId = result.id
          result.id?.let { changeCurrentChartToReview(it) }
          historySwitchJob?.cancel()
          historySwitchJob = launch {
            // Keeps the new result on screen for the configured time before returning to history,
            // unless the user has moved to another chart meanwhile.
            delay(durationShowingResultBeforeSwitchingToHistory)
            if (currentReviewIdOrNull() == result.id) changeCurrentChartToHistory()
          }
          logger.i { "added new nibp ${result.measurementTime}" }
        }
      }
    }

    launch {
      module.onProcedureCancelled.collect {
        onlineNibpChartData.value.data.reset()
        changeCurrentChartToHistory()
      }
    }

    // listen to requested procedures; a request while a procedure runs is ignored
    launch {
      // The IDLE check happens before the request, and the collector suspends during the IO call,
      // so at most one request is handled at a time.
      newRequestedProcedures.collect {
        if (nibpState.value != NibpState.IDLE) {
          logger.d { "ignoring request nibp procedure, current state is ${nibpState.value}" }
          return@collect
        }
        val result = withContext(AppDispatchers.io) { module.requestNibpProcedure() }
        if (result.isSuccessAndTrue()) {
          onlineNibpChartData.value.data.reset()
          changeCurrentChartToOnline()
        } else {
          logger.d { "failed to request nibp procedure" }
        }
      }
    }

    // listen to periodic procedures updates
    launch {
      // collectLatest cancels the previous mode's collectors on every mode change.
      nibpMode.collectLatest { mode ->
        when (mode) {
          is NibpMode.Manual -> {
            // The scheduled job lives in the view-model scope rather than this collector, so it
            // must be cancelled by hand when leaving the interval modes.
            nextScheduledMeasurementJob?.cancel()
            timeToNextNibpMeasurement.update { null }
          }

          // Fixed interval: the next measurement is due one interval after the previous one
          // started inflating.
          is NibpMode.FixedInterval -> {
            // Entering an interval mode starts a measurement at once when the module is idle.
            if (nibpState.value == NibpState.IDLE) requestNibpProcedure()
            // Example: with a five-minute interval, inflation at 0:00 schedules the next request
            // for about 5:00, however long the measurement takes; each new inflation replaces the
            // pending schedule.
            module.nibpOnlineStateStream
              .filter { it == NibpState.INFLATING }
              .collect { scheduleNextMeasurement(mode.interval) }
          }

          // Sleep interval: the next measurement is due one interval after the previous one
          // finished.
          is NibpMode.SleepInterval -> {
            if (nibpState.value == NibpState.IDLE) requestNibpProcedure()
            // Any output that is not Calculating schedules the next run, whether or not it is a
            // Success.
            module.nibpResultStream
              .filter { it !is NibpCalculatorOutput.Calculating }
              .collect { scheduleNextMeasurement(mode.interval) }
          }
        }
      }
    }
  }

  // region PERSISTENCE

  private fun currentReviewIdOrNull(): Uuid? =
    (currentNibpChartMode.value as? NibpChartMode.Review)?.measurement?.resultId

  private var lastFinishedResultId: Uuid? = null

  // endregion

  // region ACQUISITION NIBP MODULE

  override fun changeNibpMode(mode: NibpMode) {
    // The nibpMode collector in configureAcquisitionModule reacts to this change and cancels the
    // previous mode's work.
    nibpMode.update { mode }
  }

  override fun requestNibpProcedure() {
    logger.d { "emitting request nibp procedure" }
    // The tryEmit result is ignored, so a request dropped because the slot is full leaves no trace
    // apart from this log line.
    newRequestedProcedures.tryEmit(Unit)
  }

  override fun cancelNibpProcedure() {
    // Local state is reset even when no module is found or the module call does nothing, so the UI
    // returns to idle and history regardless.
    scope.launch(AppDispatchers.io) {
      val module = getControllerModule<NibpAcquisitionControllerModule>()
      module?.cancelNibpProcedure()
      nibpState.update { NibpState.IDLE } // OPTIMISTIC UPDATE
      onlineNibpChartData.value.data.reset()
      changeCurrentChartToHistory()
    }
  }

  /**
   * Rescheduling cancels the earlier countdown, so only one pending measurement exists at a time.
   */
  private fun scheduleNextMeasurement(duration: Duration) {
    logger.d { "scheduling next measurement in $duration" }
    nextScheduledMeasurementJob?.cancel()
    nextScheduledMeasurementJob = scope.launch {
      val startTime = TimeSource.Monotonic.markNow()
      // The logged value is the full duration plus the very small time elapsed since the mark, not
      // a wall-clock time.
      logger.d { ">> scheduling next measurement at ${startTime.elapsedNow() + duration}" }
      // Example: with a 60-second duration, a tick 1 second in gives 59 seconds; when the
      // remaining time is no longer positive the flow stops. If the job is cancelled during the
      // countdown, the reset to null and the request below do not run.
      timeInterval(1.seconds)
        .onStart { timeToNextNibpMeasurement.update { duration } }
        .map { duration - startTime.elapsedNow() }
        .takeWhile { it.isPositive() }
        .collect { remaining -> timeToNextNibpMeasurement.update { remaining } }
      // Clears the countdown before requesting, so the UI stops showing a time as the new
      // measurement begins.
      timeToNextNibpMeasurement.update { null }
      requestNibpProcedure()
    }
  }

  // endregion
}
