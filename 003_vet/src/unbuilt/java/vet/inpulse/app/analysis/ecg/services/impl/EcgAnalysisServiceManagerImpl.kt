package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.uuid.Uuid
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.getAnalysisLogModule
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelImpl
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LoggerInterface

/**
 * Manages the lifecycle of analyses, coordinating services and notifying
 * the UI layer (via a flow of events) when new windows should be opened or brought to the front.
 */
class EcgAnalysisServiceManagerImpl(
    private val organizationReportsFolder: Path,
    private val telemedicineReportsFolder: Path,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
) : EcgAnalysisServiceManager,
    KoinComponent {

    // Internal state: map of currently open analyses to their ViewModels.
    private val _currentAnalyses = MutableStateFlow<Map<Uuid, EcgAnalysisViewModel>>(emptyMap())

    // Report ids whose view model is still being created by startNewAnalysis.
    private val pendingAnalyses = MutableStateFlow<Set<Uuid>>(emptySet())
    /**
     * Eagerly started so the value is kept in step with the map even with no subscriber; before
     * the first mapping it reads as an empty set.
     */
    override val currentAnalyses: StateFlow<Set<Uuid>> =
        _currentAnalyses
            .map { it.keys }
            .stateIn(scope, SharingStarted.Eagerly, initialValue = emptySet())

    // Public event flow for the UI layer to observe.
    override val analysisWindowEvents = MutableSharedFlow<AnalysisWindowEvent>(replay = 1, extraBufferCapacity = Int.MAX_VALUE)

    // Logger from the analysis log module.
    private val logger: LoggerInterface = getAnalysisLogModule().getLogger("EcgAnalysisServiceManager")

    /**
     * Returns true if an analysis with the given ID is currently open.
     */
    private fun isAnalysisOpen(analysisId: Uuid): Boolean = _currentAnalyses.value.containsKey(analysisId)

    /**
     * Registers a new analysis with its ViewModel.
     */
    private fun updateCurrentAnalysis(analysisId: Uuid, viewModel: EcgAnalysisViewModel) {
        // update retries the lambda on contention, so concurrent launches never lose each other's
        // entries.
        _currentAnalyses.update { it + (analysisId to viewModel) }
    }

    override fun startNewAnalysis(recordId: Uuid, reportId: Uuid, species: KnownSpecies): Boolean {
        // A request whose view model is still being created is not started again; its OpenNew is still to come.
        if (reportId in pendingAnalyses.getAndUpdate { it + reportId }) return true
        // If already open, notify that the existing analysis should be brought to the foreground.
        if (isAnalysisOpen(reportId)) {
            pendingAnalyses.update { it - reportId }
            logger.d { "Analysis $reportId is already open. Notifying to bring to front." }
            // With replay = 1 and no suspension, tryEmit always succeeds; the event is kept for a
            // collector that subscribes later, until finishAnalysis clears the cache.
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.BringToFront(reportId))
            return true
        }
        // Create new dependency instances using Koin parameters.
        scope.launch {

            // The measured duration covers Koin resolution of the repository and PDF service plus
            // construction of the service and view model.
            val timedValueCreateService = measureTimedValue {
                val ecgAnalysisRepository: EcgAnalysisRepository = get { parametersOf(EcgAnalysisSource.ORGANIZATION, recordId, reportId) }
                val ecgReportPdfService: EcgReportPdfService = get { parametersOf(reportId, organizationReportsFolder, ecgAnalysisRepository) }
                val service = EcgAnalysisServiceImpl(
                    reportId,
                    ecgReportPdfService,
                    ecgAnalysisRepository,
                    species,
                )

                EcgAnalysisViewModelImpl(
                    service,
                )
            }
            val viewModel = timedValueCreateService.value
            logger.d {
                "Time to create EcgAnalysisService: ${timedValueCreateService.duration}"
            }
            // The view model is stored before OpenNew is emitted, so a collector reacting to the
            // event can already look it up with getAnalysisViewModelOrNUll.
            updateCurrentAnalysis(reportId, viewModel)
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.OpenNew(reportId))
        }.invokeOnCompletion { pendingAnalyses.update { it - reportId } }

        // Returns true before the view model exists; callers learn of readiness only through the
        // OpenNew event.
        return true
    }

    override fun startNewAnalysis(reportRequestDTO: IncloudTelemedicineReportRequestDTO): Boolean {

        val unwrappedAnalysisId = reportRequestDTO.id
        if (unwrappedAnalysisId in pendingAnalyses.getAndUpdate { it + unwrappedAnalysisId }) return true
        // If an analysis with this ID is already open, notify to bring it to front.
        if (isAnalysisOpen(unwrappedAnalysisId)) {
            pendingAnalyses.update { it - unwrappedAnalysisId }
            logger.d { "Analysis $unwrappedAnalysisId is already open. Notifying to bring to front." }
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.BringToFront(unwrappedAnalysisId))
            return true
        }

        // Asynchronously create new instances and store them.
        scope.launch {

            val markCreateService = TimeSource.Monotonic.markNow()
            // The null third parameter fills the slot used by the organization path for reportId;
            // here the request id is passed as the record id.
            val ecgAnalysisRepository: EcgAnalysisRepository = get { parametersOf(EcgAnalysisSource.INCLOUD, unwrappedAnalysisId, null) }
            val ecgReportPdfService: EcgReportPdfService = get { parametersOf(unwrappedAnalysisId, telemedicineReportsFolder, ecgAnalysisRepository) }
            val serviceCreator = {
                EcgAnalysisServiceImpl(unwrappedAnalysisId, ecgReportPdfService, ecgAnalysisRepository, reportRequestDTO.getActualSpecies())
            }

            val viewModel =
                EcgAnalysisViewModelImpl(
                    serviceCreator(),
                )
            logger.d {
                "Time to create EcgAnalysisService: ${markCreateService.elapsedNow()}"
            }
            // Same order as the organization path: register first, then emit OpenNew.
            updateCurrentAnalysis(unwrappedAnalysisId, viewModel)

            // Signal that a new window should be opened.
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.OpenNew(unwrappedAnalysisId))
        }.invokeOnCompletion { pendingAnalyses.update { it - unwrappedAnalysisId } }

        return true
    }

    override fun finishAnalysis(analysisId: Uuid) {
        logger.d { "Finishing analysis with ID: $analysisId" }

        // Disposes before removal; an id that is not open yields null and only the replay cache
        // and map update run.
        val existingViewModel = getAnalysisViewModelOrNUll(analysisId)
        existingViewModel?.dispose()

        // Clears the replayed event so a new collector does not receive an OpenNew or BringToFront
        // for an analysis that is being closed.
        analysisWindowEvents.resetReplayCache()
        // Remove from the state so the UI layer knows it's gone.
        _currentAnalyses.update { it - analysisId }
    }

    /**
     * Reads a snapshot of the map; returns null once finishAnalysis has removed the id.
     */
    override fun getAnalysisViewModelOrNUll(analysisId: Uuid): EcgAnalysisViewModel? = _currentAnalyses.value[analysisId]
}
