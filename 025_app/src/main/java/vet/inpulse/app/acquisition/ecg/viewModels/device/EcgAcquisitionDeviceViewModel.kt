/*
 * Drives the live ECG screen by turning the acquisition controller's module list into chart
 * buffers, lead selection, heart rate, lead-off, beep and debug state, all exposed as state flows.
 * Each time the handler emits a new controller, the ECG, HRV, pulse-beep and power-grid collectors
 * are cancelled and started again in a fresh scope, so shared state is reset before each new
 * module is used. Samples flow from the ECG module into one circular buffer per lead. The chart
 * shows only the selected leads, ordered by the Cabrera preference. Recording commands go to the
 * current persistence handler, whose recording state and elapsed time are mirrored here.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.app.shared.utils.standardOrder
import vet.inpulse.app.shared.utils.cabreraOrder
import vet.inpulse.shared.models.EcgLeadData
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.ecg.viewModels.EcgPatientInfoState
import vet.inpulse.app.beeper.BeeperEngine
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Scope, connection statistics, acquisition handler and record id come from the delegated
 * acquisitionVM. ecgDownsamplingFactor is used as a modulus when thinning samples, so a value of
 * zero would make that modulus throw.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EcgAcquisitionDeviceViewModel(
    acquisitionVM: AcquisitionViewModel,
    override val ecgDownsamplingFactor: Int = 1,
    private val canBeep: Boolean = true,
) : EcgAcquisitionViewModel, AcquisitionViewModel by acquisitionVM, KoinComponent {
    private val logger = appAcquisitionLogModule.getLogger("EcgAcquisitionVM")

    private val beeperEngine by inject<BeeperEngine>()
    private val preferences: AppPreferences by inject()
    private val repo: ClientDataRepository by inject()
    private val stringsRepository: StringsRepository by inject()

    private val chartVerticalSquaresInGrid = 36
    /**
     * 36 squares at 5 each give 180 vertical millimeters.
     */
    override val ecgChartVerticalMillimeters = chartVerticalSquaresInGrid * 5

    /**
     * configureEcg replaces this map as a whole for each module. The sample collector fills the
     * buffers in place, so this flow does not emit when samples arrive.
     */
    private val allEcgChartData = MutableStateFlow(emptyMap<EcgLead, CircularFloatArray>())
    override val selectedEcgLeads = MutableStateFlow<Set<EcgLead>>(emptySet())

    /**
     * Keeps only the selected leads that have a buffer, sorted by Cabrera or standard order
     * according to the preference. A selected lead absent from the current map is dropped. It
     * re-emits when the map, the selection or the preference changes, not on new samples.
     */
    override val selectedEcgChartData =
        combine(
            allEcgChartData, selectedEcgLeads, preferences.useCabreraSystem
        ) { allData, selectedLeads, useCabrera ->
            allData.filterKeys { lead ->
                lead in selectedLeads
            }.toList()
                .sortedBy { (lead, _) -> if (useCabrera) lead.cabreraOrder else lead.standardOrder }
                .map { (lead, data) ->
                    OnlineEcgChartData(
                        leadName = lead.displayName(useCabrera),
                        data = data,
                    )
                }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Keeps this default until a module reports its layout in configureEcg.
     */
    override val ecgDataType = MutableStateFlow(EcgDataType.BIPOLARS_WITH_6_PRECORDIALS)
    /**
     * True only for the pad layout while PAD is selected or nothing is selected. configureEcg
     * forwards each value to the module's setPadsActive.
     */
    private val isAgilePadActive =
        combine(ecgDataType, selectedEcgLeads) { dataType, leads ->
            dataType == EcgDataType.BIPOLARS_WITH_PAD && (leads.isEmpty() || leads.contains(EcgLead.PAD))
        }.stateIn(acquisitionVM.scope, SharingStarted.Eagerly, false)
    override val isPlaying = MutableStateFlow(true)

    override val heartRate = MutableStateFlow("-")
    override val nominalEcgSamplingRate = MutableStateFlow(EcgSamplingRate.Hz500)
    override val actualEcgSamplingRate = MutableStateFlow<Float?>(null)
    override val ecgGain = MutableStateFlow(EcgGain.default)
    override val ecgSpeed = MutableStateFlow(EcgSpeed.default)
    override val ecgLeadOff = MutableStateFlow(EcgLeadOff.ALL_OFF)
    override val isEcgSoundActive = MutableStateFlow(true)
    override val mayUseAgilePads = MutableStateFlow(false)
    override val isBeeping = MutableStateFlow(false)
    override val ecgLostSamples = MutableStateFlow(0)
    /**
     * Recomputed whenever any of the three sources emits. The sampling rate stays null until the
     * ECG module reports one.
     */
    override val debugData =
        combine(
            connectionStatistics, ecgLostSamples, actualEcgSamplingRate
        ) { statistics, lostSamples, actualSamplingRate ->
            AcquisitionDebugData(
                uploadRate = statistics.recentBytesTransmittedPerSecond,
                downloadRate = statistics.recentBytesReceivedPerSecond,
                samplingRate = actualSamplingRate,
                lostEcgSamples = lostSamples,
            )
        }.stateIn(scope, SharingStarted.Eagerly, AcquisitionDebugData.empty)


    private val persistence = acquisitionHandler.persistenceHandler
    override val breed = acquisitionVM.breed
    /**
     * transformLatest drops the previous handler's recording state as soon as a new handler
     * arrives. With no handler the state reads IDLE.
     */
    override val ecgRecordingState =
        persistence.transformLatest {
            if (it == null) {
                emit(RecordingState.IDLE)
            } else {
                emitAll(it.recordingState)
            }
        }.stateIn(scope, SharingStarted.Eagerly, initialValue = RecordingState.IDLE)

    /**
     * Minutes are not wrapped into hours, so 4500 s reads "75:00".
     */
    override val totalEcgRecordedTime =
        persistence.transformLatest {
            if (it == null) {
                emit("00:00")
            } else {
                emitAll(it.totalRecordedTime.map { duration ->
                    // Minutes and seconds, e.g. 95 s gives "01:35".
                    duration.toComponents { minutes, seconds, _ ->
                        "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
                    }
                })
            }
        }.stateIn(scope, SharingStarted.Eagerly, initialValue = "00:00")

    init {
        // Both calls only launch coroutines in scope, so the constructor does not wait for module
        // setup or for the record to load.
        configureViewModelStates(acquisitionHandler)
        scope.launch {
            // Each lead buffer holds exactly the samples that fit across the chart at the current
            // speed, so a new speed, rate, view size or lead set resizes them.
            combineAndCollect(
                ecgSpeed,
                nominalEcgSamplingRate,
                krafiksWaveformViewInfo,
                allEcgChartData,
            ) { speed, samplingRate, viewInfo, chartData ->
                updateChartMaxSamples(speed, samplingRate, viewInfo, chartData)
            }
        }
        loadPatientAndRecordInfo()
    }

    override val ecgAcquisitionThemeMode = preferences.ecgAcquisitionThemeMode

    override val ecgPatientInfoState = MutableStateFlow(EcgPatientInfoState.empty())

    private fun loadPatientAndRecordInfo() {
        scope.launch {
            // A failed load, a missing record or a record without a patient leaves
            // ecgPatientInfoState at its empty value.
            repo.loadFullEcgRecord(recordId).onSuccess { fullEcgRecord ->
                fullEcgRecord?.let {
                    val patient = it.patient
                    if (patient == null) {
                        return@launch
                    }
                    val patientDetails = EcgPatientInfoState.PatientDetails(
                        name = patient.patient.name,
                        ownerName = patient.owner?.name.orEmpty(),
                        age = patient.patient.birthDate?.let { birthDate ->
                            stringsRepository.getAge(birthDate)
                        }.orEmpty(),
                        weight = stringsRepository.getWeight(patient.patient.weight),
                        species = patient.getPatientSpeciesOrNull(stringsRepository),
                        breed = patient.getPatientBreedOrNull(stringsRepository),
                    )

                    val newState = EcgPatientInfoState(
                        patient = patientDetails,
                        establishmentName = it.clinic?.name.orEmpty(),
                        examDateTime = stringsRepository.getDateAtTime(it.record.recordStart),
                        responsibleVetName = it.responsible?.name.orEmpty(),
                        requesterName = it.requestor?.name.orEmpty(),
                    )

                    ecgPatientInfoState.update { newState }
                }
            }
        }
    }

    override fun toggleEcgAcquisitionThemeMode() {
        preferences.toggleEcgAcquisitionThemeMode()
    }

    override fun changeEcgGain(gain: EcgGain) {
        this.ecgGain.update { gain }
    }

    override fun changeEcgSpeed(speed: EcgSpeed) {
        this.ecgSpeed.update { speed }
    }

    override fun startSavingForwardEcg() {
        // Ignored unless idle, so a second press while recording or saving does not restart the
        // recording. With no persistence handler it does nothing.
        if (ecgRecordingState.value != RecordingState.IDLE) return
        this.persistence.value?.startRecording()
    }

    override fun stopSavingForwardEcg() {
        // Does nothing when no persistence handler is present.
        this.persistence.value?.stopRecording()
    }

    override fun saveBackEcg() {
        // Reads the state straight from the current handler instead of from ecgRecordingState, so
        // it checks the same handler it is about to call. It saves only when that handler is idle.
        val persistence = this.persistence.value ?: return
        if (persistence.recordingState.value != RecordingState.IDLE) return
        persistence.saveBack()
    }

    /**
     * An empty selection is ignored. Selecting PAD clears every other lead. If PAD was already
     * selected and the new set still contains it, PAD is dropped instead. Example: {D1, D2}
     * followed by {D1, D2, PAD} gives {PAD}; {PAD} followed by {PAD, D1} gives {D1}.
     */
    override fun setSelectedLeads(leads: Set<EcgLead>) {
        if (leads.isEmpty()) return

        selectedEcgLeads.update { previous ->
            val previousAgilePadStatus = previous.contains(EcgLead.PAD)
            val newAgilePadStatus = leads.contains(EcgLead.PAD)
            if (previousAgilePadStatus && newAgilePadStatus) {
                leads.minus(EcgLead.PAD)
            } else if (newAgilePadStatus) {
                setOf(EcgLead.PAD)
            } else {
                leads
            }
        }
    }

    /**
     * The main timeline of the ECG acquisition process.
     * Modules are chosen and collected here.
     */
    private fun configureViewModelStates(controller: RecordAcquisitionHandler) {
        scope.launch {
            // The reset runs to completion on the io dispatcher before any controller is
            // collected. With null modules it only clears buffers, lead-off and selection, and
            // launches nothing.
            withContext(AppDispatchers.io) {
                resetAcquisitionModules(this)
            }
            launch {
                // collectLatest cancels the previous controller's block before configuring the
                // next one. A null controller yields no modules, so every configure step only
                // resets.
                controller.acquisitionController.collectLatest { acquisitionController ->
                    val modules = acquisitionController?.modules.orEmpty()
                    // Only the first module of each type is used.
                    val ecg = modules.filterIsInstance<EcgAcquisitionControllerModule>().firstOrNull()
                    val hrv = modules.filterIsInstance<HrvAcquisitionControllerModule>().firstOrNull()
                    val pulseBeep = modules.filterIsInstance<PulseBeepAcquisitionControllerModule>().firstOrNull()
                    coroutineScope {
                        // The collectors run in this per-controller scope, so they stop when the
                        // controller changes.
                        configureEcg(this, ecg)
                        configureHrv(this, hrv)
                        configurePulseBeep(this, pulseBeep)
                        configureAutomaticUtilityFrequency(this, ecg)
                    }
                }
            }
        }
    }

    /**
     * Every module is passed as null, so only the reset part of configureEcg runs and the other
     * three calls return at once.
     */
    private fun resetAcquisitionModules(scope: CoroutineScope) {
        configureEcg(scope, null)
        configureHrv(scope, null)
        configurePulseBeep(scope, null)
        configureAutomaticUtilityFrequency(scope, null)
    }

    private fun configureEcg(scope: CoroutineScope, ecg: EcgAcquisitionControllerModule?) {
        logger.d { "configuring ecg with $ecg" }
        // This reset runs on every call, null or not, so stale traces, lead-off flags and a
        // leftover PAD or Holter selection do not carry over to the next module.
        allEcgChartData.value.values.forEach { it.reset() }
        ecgLeadOff.update { EcgLeadOff.ALL_OFF }
        selectedEcgLeads.update { EcgLead.getBipolars() }

        if (ecg == null) return
        ecgDataType.update { ecg.ecgDataType }
        nominalEcgSamplingRate.update { ecg.nominalSamplingRate }

        // Pad layouts enable the pad option and start two extra collectors tied to this
        // controller's scope.
        if (ecg.ecgDataType == EcgDataType.BIPOLARS_WITH_PAD) {
            mayUseAgilePads.update { true }
            scope.launch {
                // When the recording state returns to IDLE while PAD is selected, the selection
                // falls back to the bipolars.
                ecgRecordingState.collect { recordingState ->
                    if (recordingState == RecordingState.IDLE && selectedEcgLeads.value.contains(EcgLead.PAD)) {
                        selectedEcgLeads.update { EcgLead.getBipolars() }
                    }
                }
            }
            scope.launch {
                isAgilePadActive.collect { agilePadActive ->
                    ecg.setPadsActive(agilePadActive).onFailure {
                        logger.e(it) { "Failed to change the agile pads state" }
                    }
                }
            }
        } else {
            mayUseAgilePads.update { false }
        }
        // The lead set for each layout decides which buffers exist, and so which leads can be
        // charted at all.
        val leads = when (ecg.ecgDataType) {
            EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> EcgLead.getAll12Leads()
            EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> EcgLead.getMonitorLeads()
            EcgDataType.BIPOLARS_WITH_PAD -> EcgLead.getAgileLeads()
            EcgDataType.XYZ -> EcgLead.getHolter()
        }

        // One buffer per lead; the sample stream fills each buffer with its lead's value.
        val buffers = leads.associateWith { CircularFloatArray(10_000, true, 2) }
        // Publishing the new map triggers the resize collector started in init.
        allEcgChartData.update { buffers }
        if (ecg.ecgDataType == EcgDataType.XYZ) {
            // For XYZ data, the bipolar selection set above is replaced with the Holter leads,
            // matching the buffers just created.
            selectedEcgLeads.update { EcgLead.getHolter() }
        }
        scope.launch {
            var counter = 0
            // While paused, samples are dropped without advancing the counter. With a factor of 3,
            // counts 0, 3 and 6 are kept and 1, 2, 4 and 5 are skipped. A lead the sample lacks is
            // written as 0f, so all buffers advance together.
            ecg.filteredDataStream.collect { sample ->
                if (!isPlaying.value) return@collect
                // Keeps one sample out of every ecgDownsamplingFactor.
                if (counter++ % ecgDownsamplingFactor != 0) return@collect
                buffers.forEach { (lead, buffer) -> buffer.addData(sample.valueOf(lead) ?: 0f) }
            }
        }
        // Each module stream is mirrored into its own state flow for as long as this controller's
        // scope lives.
        scope.launch {
            ecg.samplingRate.collect { rate ->
                actualEcgSamplingRate.update { rate }
            }
        }
        scope.launch {
            ecg.ecgLeadOffStream.collect { leadOff ->
                ecgLeadOff.update { leadOff }
            }
        }
        scope.launch {
            ecg.lostSamples.collect { lostSamples ->
                ecgLostSamples.update { lostSamples }
            }
        }
    }

    private fun configurePulseBeep(
        scope: CoroutineScope,
        pulseBeepAcquisitionController: PulseBeepAcquisitionControllerModule?
    ) {
        // Without beep permission or a pulse-beep module, the beeper is not set up.
        if (!canBeep || pulseBeepAcquisitionController == null) return
        scope.launch {
            // If no beeper can be allocated, beep events are not collected for this controller at
            // all.
            val beeper = beeperEngine.allocateBeeper() ?: return@launch
            try {
                pulseBeepAcquisitionController.beepStream.collect {
                    // A muted sound still shows the beating heart, but plays nothing.
                    isBeeping.update { true }
                    if (isEcgSoundActive.value) {
                        // The frequency is read from preferences on each beep, so a change applies
                        // to the next beep.
                        val frequency = preferences.audioConfig.value.ecg.frequency.value.toDouble()
                        beeper.beep(frequency, BEEP_DURATION)
                    }
                    // The delay runs inside collect, so the next beep event is handled only after
                    // this one's indicator window has ended.
                    delay(BEEP_DURATION)
                    isBeeping.update { false }
                }
            } finally {
                // The beeper is released when the collector ends or is cancelled by a controller
                // change.
                beeper.release()
            }
        }
    }

    private fun configureAutomaticUtilityFrequency(
        scope: CoroutineScope,
        ecg: EcgAcquisitionControllerModule?,
    ) {
        if (ecg == null) return
        scope.launch {
            // Each emitted power-grid frequency preference is pushed to the module for as long as
            // this controller is active.
            preferences.selectedPowerGridFrequency.collect { frequency ->
                ecg.changeUtilityFrequency(frequency)
            }
        }
    }

    private fun configureHrv(scope: CoroutineScope, hrv: HrvAcquisitionControllerModule?) {
        logger.d { "configuring HRV with module $hrv" }
        hrv ?: return
        scope.launch {
            try {
                // Cleared at start and again in finally, so a stale rate does not stay on screen
                // after the stream ends, fails or is cancelled.
                heartRate.update { "-" }
                hrv.ecgCardiacFrequencyStream.collect { frequency ->
                    heartRate.update { frequency.value.toString() }
                }
            } catch (ex: Exception) {
                // Cancellation caused by a controller change is expected and not logged. Other
                // failures are logged and end HRV updates for this controller.
                if (ex !is CancellationException) {
                    logger.e(ex) { "Failed to collect HRV data" }
                }
            } finally {
                heartRate.update { "-" }
            }
        }
    }

    private fun EcgSamplingRate.Companion.approximateFromValue(value: Float): EcgSamplingRate {
        EcgSamplingRate.entries.sortedByDescending { it.nominal }.forEach {
            if (value > it.nominal * .8) {
                return it
            }
        }
        logger.w {
            "EcgSamplingRate was detected to be 500Hz because the real one was $value. It should never enter here"
        }
        return EcgSamplingRate.Hz500
    }


}

/**
 * Used both as the tone length and as how long isBeeping stays true for each beep.
 */
private val BEEP_DURATION = 100.milliseconds

/**
 * The value of [lead] in this sample, or null when the sample's layout does not carry it.
 */
private fun EcgLeadData.valueOf(lead: EcgLead): Float? = when (lead) {
    // The when has no else branch, so adding a value to EcgLead fails to compile until that lead
    // is mapped here.
    EcgLead.D1 -> d1
    EcgLead.D2 -> d2
    EcgLead.D3 -> d3
    EcgLead.aVR -> aVR
    EcgLead.aVL -> aVL
    EcgLead.aVF -> aVF
    EcgLead.V1 -> v1
    EcgLead.V2 -> v2
    EcgLead.V3 -> v3
    EcgLead.V4 -> v4
    EcgLead.V5 -> v5
    EcgLead.V6 -> v6
    EcgLead.PAD -> pad
    EcgLead.X -> x
    EcgLead.Y -> y
    EcgLead.Z -> z
}
