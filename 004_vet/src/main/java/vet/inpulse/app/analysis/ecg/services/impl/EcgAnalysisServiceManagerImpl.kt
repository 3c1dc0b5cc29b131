/*
 * Keeps one ECG analysis view model per report id and tells a window layer to open or raise it.
 * Both startNewAnalysis overloads first reserve the id in a pending set. If the analysis is
 * already open, they emit BringToFront. Otherwise they build the service, repository and view
 * model in a coroutine, store the view model in a shared map and emit OpenNew. Callers watch
 * currentAnalyses for open ids, fetch view models by id, and call finishAnalysis to dispose of one
 * and remove it.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelImpl
import vet.inpulse.app.analysis.ecg.services.repository.OrganizationEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.time.measureTimedValue
import kotlin.uuid.Uuid

/**
 * The default scope uses a SupervisorJob, so one failing creation coroutine does not cancel the
 * others or the eager sharing behind currentAnalyses.
 */
class EcgAnalysisServiceManagerImpl(
    private val organizationRecordDataFolder: Path,
    private val telemedicineRecordDataFolder: Path,
    private val tempDataFolder: Path,
    private val fileSystem: FileSystem,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
) : EcgAnalysisServiceManager, KoinComponent {

    /**
     * Each update replaces the whole map, so readers of value always see a complete snapshot.
     */
    private val _currentAnalyses = MutableStateFlow<Map<Uuid, EcgAnalysisViewModel>>(emptyMap())
    /**
     * Eagerly starts sharing at construction, so value follows the map's key set even before
     * anyone collects.
     */
    override val currentAnalyses: StateFlow<Set<Uuid>> =
        _currentAnalyses.map { it.keys }
            .stateIn(scope, SharingStarted.Eagerly, emptySet())
    /**
     * replay = 1 lets a window collector that subscribes after an emit still receive the latest
     * OpenNew or BringToFront; the unbounded extra buffer lets tryEmit always succeed, so events
     * emitted while the collector is busy are queued rather than dropped.
     */
    override val analysisWindowEvents =
        MutableSharedFlow<AnalysisWindowEvent>(replay = 1, extraBufferCapacity = Int.MAX_VALUE)

    private fun isAnalysisOpen(analysisId: Uuid) = analysisId in _currentAnalyses.value

    /**
     * Putting an id that is already present replaces its view model rather than adding a second
     * entry.
     */
    private fun updateCurrentAnalysis(analysisId: Uuid, analysisViewModel: EcgAnalysisViewModel) {
        _currentAnalyses.update { it + (analysisId to analysisViewModel) }
    }

    /**
     * Holds ids whose creation has been requested but whose coroutine has not completed yet.
     */
    private val pendingAnalyses = MutableStateFlow<Set<Uuid>>(emptySet())

    /**
     * Returns true only if the id was absent. With pending {A}, markPending(A) leaves the set
     * unchanged and returns false. update may rerun its lambda under contention, so added reflects
     * the attempt that was stored.
     */
    private fun markPending(analysisId: Uuid): Boolean {
        var added = false
        pendingAnalyses.update { added = analysisId !in it; it + analysisId }
        return added
    }

    private val logger = analysisLogModule.getLogger("EcgAnalysisServiceManager")

    override fun startNewAnalysis(
        recordId: Uuid,
        reportId: Uuid,
        species: KnownSpecies
    ): Boolean {
        // False means a creation for this id is already in flight. The call reports success
        // without starting another.
        if (!markPending(reportId)) return true
        // Check if the analysis is already open
        if (isAnalysisOpen(reportId)) {
            // No coroutine will run for this call, so the id has to be released here or it would
            // block later starts.
            pendingAnalyses.update { it - reportId }
            logger.d { "Analysis $reportId is already open. Notifying to bring to front." }
            // Emit an event to bring the existing window to the front
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.BringToFront(reportId))
            return true // Successfully handled by bringing the existing window to the front
        }
        // The id stays pending until this coroutine completes, so a second call for the same
        // report before creation finishes returns without creating another view model.
        scope.launch {
            // measureTimedValue returns the built view model together with the elapsed duration,
            // which is only logged.
            val (analysisViewModel, time) = measureTimedValue {
                val reportPdfService = get<EcgReportPdfManager>()
                val repository = get<ClientDataRepository>()
                EcgAnalysisServiceImpl(
                    reportId,
                    reportPdfService,
                    OrganizationEcgAnalysisRepository(
                        recordId,
                        reportId,
                        repository,
                        organizationRecordDataFolder,
                        get<AuthenticationManager>()
                    ),
                    species,
                    DefaultNotificationProducer<EcgAnalysisHandlerNotification>(),
                ).let {
                    EcgAnalysisViewModelImpl(it, get(), fileSystem, tempDataFolder)
                }
            }
            logger.d { "Time to create EcgAnalysisService: $time" }
            // The view model is stored before OpenNew is emitted, so a collector reacting to the
            // event can already fetch it by id.
            updateCurrentAnalysis(reportId, analysisViewModel)

            // Emit an event to open a new analysis window
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.OpenNew(reportId))
        }.invokeOnCompletion { pendingAnalyses.update { it - reportId } }
        // The result is true on every path. Failures inside the coroutine are not reported back to
        // the caller.
        return true
    }

    /**
     * Returns null for unknown ids and for ids whose creation is still pending.
     */
    override fun getAnalysisViewModelOrNUll(analysisId: Uuid): EcgAnalysisViewModel? {
        return _currentAnalyses.value[analysisId]
    }

    /**
     * Follows the same pending, bring-to-front and create sequence as the other overload, keyed by
     * the request's id.
     */
    override fun startNewAnalysis(reportRequestDTO: IncloudTelemedicineReportRequestDTO): Boolean {
        val analysisId = reportRequestDTO.id
        if (!markPending(analysisId)) return true
        if (isAnalysisOpen(analysisId)) {
            pendingAnalyses.update { it - analysisId }
            logger.d { "Analysis $analysisId is already open. Notifying to bring to front." }
            // Emit an event to bring the existing window to the front
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.BringToFront(analysisId))
            return true // Successfully handled by bringing the existing window to the front
        }
        scope.launch {
            logger.d { "Creating EcgAnalysisService for analysisId: $analysisId with report request: $reportRequestDTO" }
            val (analysisViewModel, time) = measureTimedValue {
                val reportPdfService = get<EcgReportPdfManager>()
                // The species is looked up from the request's record info. If no species is
                // resolved, it falls back to KnownSpecies.UNKNOWN.
                EcgAnalysisServiceImpl(
                    analysisId,
                    reportPdfService,
                    TelemedicineEcgAnalysisRepository(
                        reportRequestDTO,
                        get(),
                        get(),
                        telemedicineRecordDataFolder,
                    ),
                    reportRequestDTO.ecgRecordInfo.getPatientSpeciesOrNull(
                        get<StringsRepository>(),
                        get<StaticDataDBConnector>(),
                    )?.toKnownSpecies() ?: KnownSpecies.UNKNOWN,
                    DefaultNotificationProducer<EcgAnalysisHandlerNotification>(),
                ).let {
                    EcgAnalysisViewModelImpl(it, get(), fileSystem, tempDataFolder)
                }
            }
            logger.d { "Time to create EcgAnalysisService: $time" }
            updateCurrentAnalysis(analysisId, analysisViewModel)

            // Emit an event to open a new analysis window
            analysisWindowEvents.tryEmit(AnalysisWindowEvent.OpenNew(analysisId))
        }.invokeOnCompletion { pendingAnalyses.update { it - analysisId } }
        return true
    }

    /**
     * Disposes of the view model, then removes it, so currentAnalyses drops the id and a later
     * start builds a fresh analysis. Calling this for an unknown id only clears the replay cache.
     */
    override fun finishAnalysis(analysisId: Uuid) {
        logger.d { "Finishing analysis with ID: $analysisId" }
        // Dispose the analysis viewmodel if it exists
        getAnalysisViewModelOrNUll(analysisId)?.dispose()
        // This clears the single replayed event whichever analysis it concerns, so a collector
        // that subscribes later is not sent a stale OpenNew or BringToFront.
        analysisWindowEvents.resetReplayCache()
        _currentAnalyses.update { current ->
            current - analysisId
        }
    }
}
