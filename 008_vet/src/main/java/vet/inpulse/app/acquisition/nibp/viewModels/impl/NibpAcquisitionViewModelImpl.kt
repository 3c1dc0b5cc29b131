package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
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
import vet.inpulse.app.acquisition.getAppAcquisitionLogModule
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

  private val logger = getAppAcquisitionLogModule().getLogger(this::class)

  /**
   * No replay and one buffered slot: tryEmit succeeds without a collector waiting, and a request
   * made while no module is configured is not replayed later.
   */
  private val newRequestedProcedures = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
  override val timeToNextNibpMeasurement = MutableStateFlow<Duration?>(null)

  override val nibpMode = MutableStateFlow<NibpMode>(NibpMode.Manual)
  override val isCalculatingNibpResult = MutableStateFlow(false)
  override val nibpLostSamples = MutableStateFlow(0)

  override val debugData = combine(
    connectionStatistics,
    nibpLostSamples,
  ) { statistics, lostSamples ->
    AcquisitionDebugData(statistics, lostSamples)
  }.stateIn(scope, SharingStarted.Eagerly, AcquisitionDebugData.empty)

  override val onlineNibpChartData = MutableStateFlow(WaveformData.Dynamic())
  override val nibpState: MutableStateFlow<NibpState> = MutableStateFlow(NibpState.IDLE)
  override val isPerformingNibpProcedure = nibpState.map { it != NibpState.IDLE }
    .stateIn(scope, SharingStarted.Eagerly, false)
  override val currentBloodPressure = MutableStateFlow(0f)

  override val chartConfig = preferences.chartConfig

  override val nibpAcquisitionThemeMode = preferences.nibpAcquisitionThemeMode

  override val nibpPatientInfoState = MutableStateFlow(NibpPatientInfoState.empty())

  init {
    logger.d { "NibpAcquisitionViewModelImpl initialized: $this" }
    scope.launch {
      // The breed is loaded before the controller is collected, so module configuration waits for
      // this load.
      val loadedBreed = repo.loadPatientBreedOrNull(acquisitionHandler.record.patientId, stringsRepository)
      breed.update { loadedBreed }
      acquisitionHandler.acquisitionController.collect { controller ->
        // reconfigure whenever the acquisition controller changes
        configureAcquisitionModule(
          controller?.modules?.filterIsInstance<NibpAcquisitionControllerModule>()?.firstOrNull()
        )
      }
    }
    scope.launch {
      // The record flow is combined only so a change to the record re-emits the current NIBP
      // results too.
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
      // Failure, a missing record or a record without a patient all leave the patient info at its
      // empty state.
      fullRecordResult.onSuccess { fullRecord ->
        fullRecord?.let { record ->
          record.patient?.let { patient ->
            val patientName = patient.patient.name
            /**
             * Missing owner and age become empty strings, so the patient details always hold
             * non-null text.
             */
            val patientOwner = patient.patient.ownerName ?: ""
            val patientAge = patient.patient.birthDate?.let { stringsRepository.getAge(it) } ?: ""
            val patientWeight = stringsRepository.getWeight(patient.patient.weight)
            val patientSpecies = patient.getPatientSpeciesOrNull(stringsRepository)
            val patientBreed = patient.getPatientBreedOrNull(stringsRepository)

            val patientDetails = NibpPatientInfoState.PatientDetails(
              name = patientName,
              owner = patientOwner,
              age = patientAge,
              weight = patientWeight,
              species = patientSpecies,
              breed = patientBreed,
            )

            nibpPatientInfoState.update {
              NibpPatientInfoState(
                patientDetails = patientDetails,
                clinic = record.clinic?.name ?: "",
                dateTime = stringsRepository.getDateAtTime(record.record.recordEnd),
                responsible = record.responsible?.name ?: "",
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
    scope.launch { acquisitionHandler.persistenceHandler.collect { it?.startRecording() } }
  }

  private var nextScheduledMeasurementJob: Job? = null

  private fun CoroutineScope.configureAcquisitionModule(module: NibpAcquisitionControllerModule?) {
    logger.d { "configuring nibp module $module" }

    // Resets the shown state before the null check, so losing the controller also clears the
    // displayed pressure and chart mode.
    nibpState.update { NibpState.IDLE }
    currentBloodPressure.update { 0f }
    changeCurrentChartToHistory()

    module ?: return
    // The counter is fresh for each module, so discards left pending for a previous controller
    // never reach the new one.
    val counterDiscardFirstDataAfterControlling = atomic(0)

    launch {
      module.nibpState.collect { state ->
        if (state != nibpState.value) counterDiscardFirstDataAfterControlling.incrementAndGet()
        nibpState.update { state }
      }
    }

    launch {
      module.lostSamples.collect { lostSamples -> nibpLostSamples.update { lostSamples } }
    }

    launch {
      module.currentPressure.collect { pressure -> currentBloodPressure.update { pressure } }
    }

    // Samples are appended to the live waveform off the main dispatcher, so a burst of pressure
    // data does not block UI collectors.
    launch(Dispatchers.Default) {
      module.pressureData.collect { data ->
        if (counterDiscardFirstDataAfterControlling.value > 0) {
          counterDiscardFirstDataAfterControlling.decrementAndGet()
        } else {
          onlineNibpChartData.value.data.add(data)
        }
      }
    }

    launch {
      module.results.collect { result ->
        isCalculatingNibpResult.update { false }
        addNibpMeasurement(result)
        // Keeps the new result on screen for the configured time before returning to history. New
        // results wait behind this delay because collect is sequential.
        delay(durationShowingResultBeforeSwitchingToHistory)
        changeCurrentChartToHistory()
      }
    }

    // listen to requested procedures
    launch { newRequestedProcedures.collect { module.startNibpProcedure() } }

    // listen to periodic procedures updates
    launch {
      var subJob: Job? = null
      // collectLatest cancels the previous branch on every mode change, and subJob is cancelled as
      // well, so at most one countdown loop is started per mode.
      nibpMode.collectLatest { mode ->
        subJob?.cancel()
        subJob = null
        if (mode is NibpMode.Periodic) {
          subJob = launch { scheduleNextMeasurement(mode.interval) }
        } else {
          // The scheduled job lives in the view-model scope rather than this collector, so it must
          // be cancelled by hand when leaving periodic mode.
          nextScheduledMeasurementJob?.cancel()
          timeToNextNibpMeasurement.update { null }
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
    nibpMode.update { mode }
  }

  override fun requestNibpProcedure() {
    logger.d { "emitting request nibp procedure" }
    // tryEmit does not suspend. A request made while one is still buffered is dropped, so rapid
    // taps collapse into one start.
    newRequestedProcedures.tryEmit(Unit)
  }

  override fun cancelNibpProcedure() {
    scope.launch(AppDispatchers.io) {
      val module = getControllerModule<NibpAcquisitionControllerModule>()
      module?.cancelNibpProcedure()
      // The state is set locally without waiting for the module to report IDLE.
      nibpState.update { NibpState.IDLE } // OPTIMISTIC UPDATE
      onlineNibpChartData.value.data.reset()
      changeCurrentChartToHistory()
    }
  }

  private fun scheduleNextMeasurement(duration: Duration) {
    logger.d { "scheduling next measurement in $duration" }
    nextScheduledMeasurementJob?.cancel()
    // The countdown runs in the outer scope, not the caller's, so it survives cancellation of the
    // mode collector that launched it. Only the explicit cancel above or in manual mode stops it.
    nextScheduledMeasurementJob = scope.launch {
      val startTime = TimeSource.Monotonic.markNow()
      logger.d { ">> scheduling next measurement at ${startTime.elapsedNow() + duration}" }
      // Remaining time comes from the monotonic mark, not from counting ticks, so late ticks do
      // not stretch the interval. With a 60 s interval, a tick at 59.4 s elapsed shows 0.6 s; the
      // next tick ends the loop.
      timeInterval(1.seconds)
        .onStart { timeToNextNibpMeasurement.update { duration } }
        .map { duration - startTime.elapsedNow() }
        .takeWhile { it.isPositive() }
        .collect { remaining -> timeToNextNibpMeasurement.update { remaining } }
      // Clears the countdown before triggering, so the UI shows no stale remaining time while the
      // procedure runs.
      timeToNextNibpMeasurement.update { null }
      // Emitting a request is how the periodic mode starts a procedure, through the same path as a
      // manual request.
      requestNibpProcedure()
    }
  }

  // endregion
}
