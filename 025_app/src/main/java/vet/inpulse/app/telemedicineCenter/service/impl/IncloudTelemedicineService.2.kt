package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.log.LoggerInterface

class IncloudTelemedicineService : TelemedicineService, KoinComponent {
    private val api: IncloudApi = get()
    internal val logger: LoggerInterface = get()
    private val clock: Clock = get()

    override val isRefreshingPendingReportRequests: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val isRefreshingFinishedRemoteReports: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val currentFavoriteScope = MutableStateFlow<Boolean?>(null)
    private val currentSinceScope = MutableStateFlow<Long?>(null)
    private val currentUntilScope = MutableStateFlow<Long?>(null)

    override suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>> = runCatching {
        logger.d { "Refreshing open reports" }
        isRefreshingPendingReportRequests.update { true }
        val pendingRecordsToBeReported = api.getPendingRecordsToBeReported()
            .onSuccess { pending ->
                logger.d { "Refresh open reports: $pending" }
                // The list and its refresh time change only on success; a failed refresh keeps the
                // previous list and date.
                pendingReportRequests.update { pending }
                refreshDatePendingReportRequests.update {
                    clock.now().toEpochMilliseconds()
                }
            }
        // Cleared before getOrThrow so that a failed result still resets the flag.
        isRefreshingPendingReportRequests.update { false }
        logger.d { "Refresh pending reports completed" }
        // Rethrown inside runCatching, so an API failure comes back as a failed Result carrying
        // the same exception.
        pendingRecordsToBeReported.getOrThrow()
    }

    override suspend fun refreshFinishedRemoteReports(
        isFavorite: Boolean?,
        since: Long?,
        until: Long?
    ): Result<List<IncloudTelemedicineReportRequestDTO>> = runCatching {
        // Stored before the request, so the scope reflects the last call even when it fails.
        currentFavoriteScope.update { isFavorite }
        currentSinceScope.update { since }
        currentUntilScope.update { until }

        logger.d { "Refreshing finished reports (isFavorite=$isFavorite, since=$since, until=$until)" }
        isRefreshingFinishedRemoteReports.update { true }

        // Without an explicit start, favorites look back one year, everything else two weeks
        val effectiveSince = since ?: clock
            .now()
            .minus((if (isFavorite == true) 365.days else 14.days))
            .toEpochMilliseconds()

        // since is never null here; for a non-favorite call that is now minus 14 days
        // (1,209,600,000 ms).
        val myFinishedReportRequests = api.getMyFinishedReportRequests(
            since = effectiveSince,
            until = until,
            isFavorite = isFavorite
        ).onSuccess { finished ->
            logger.d { "Refresh finished reports: $finished" }
            finishedRemoteReports.update { finished }
            refreshDateFinishedRemoteReports.update {
                clock.now().toEpochMilliseconds()
            }
        }

        isRefreshingFinishedRemoteReports.update { false }

        myFinishedReportRequests.getOrThrow()
    }

    override fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?> {
        logger.d { "Requesting IncloudTelemedicineReportRequestDTO with id: $id" }
        // The source flow is picked once, at call time. If the id is in the pending list, that
        // list is followed; otherwise the finished list is. A later move of the id between lists
        // does not switch flows, and an id found in neither emits null.
        val mapFlow = if (pendingReportRequests.value.any { it.id == id })
            pendingReportRequests
        else
            finishedRemoteReports
        return mapFlow.map { incloudTelemedicineReportRequestDTOList ->
            incloudTelemedicineReportRequestDTOList.find { record ->
                record.id == id
            }
        }
    }
}
