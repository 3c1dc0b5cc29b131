/*
 * Starts and tracks a cloud sync of the database for the organization the signed-in user has
 * chosen, and exposes both downloaders' active downloads as one map. startSync reads the current
 * authentication and access option, then runs syncOrganization in a background job whose progress
 * flow is published in syncProgress under the organization id. cancelSync stops that job, which
 * resets the organization's progress to idle.
 */
package vet.inpulse.app.sync

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import kotlin.uuid.Uuid

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.OrganizationObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.OrganizationObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.impl.EarlyExitException
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuidOrNull

class DesktopSyncStarter : SyncStarter, KoinComponent {

    private val authManager: AuthenticationManager by inject()
    private val recordDataDownloader: OrganizationObjectStorageRecordDataDownloader by inject()
    private val ecgAnalysisDownloader: OrganizationObjectStorageEcgAnalysisDownloader by inject()
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later syncs and the
     * eager download sharing keep working.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
    /**
     * Only one sync runs at a time; this is the handle startSync checks and cancelSync cancels.
     */
    private var syncJob: Job? = null

    /**
     * Each sync puts a fresh progress flow under its organization id, replacing any earlier flow
     * for that organization while keeping other organizations' entries.
     */
    override val syncProgress = MutableStateFlow<Map<Uuid, StateFlow<SyncProgress>>>(emptyMap())
    /**
     * If both maps share an id, the ECG analysis entry wins, because the right-hand map of a plus
     * overrides. Sharing starts eagerly, so the value is current before anyone collects it.
     */
    override val currentDownloads: StateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>> = combine(
        recordDataDownloader.currentDownloads,
        ecgAnalysisDownloader.currentDownloads,
    ) { recordDownloads, ecgDownloads -> recordDownloads + ecgDownloads }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    override fun startSync() {
        // A second call while a sync is running is ignored rather than starting a parallel sync.
        if (syncJob?.isActive == true) return
        val auth = authManager.currentAuthentication.value
        if (auth !is Authentication.Valid) return
        val userId = auth.id
        val selectedAccess = authManager.currentAccessOption.value ?: return
        // Returns silently unless the access option is an organization whose id parses as a Uuid.
        val orgId = (selectedAccess as? AccessOption.Organization)?.id?.toUuidOrNull() ?: return
        syncJob = scope.launch {
            syncOrganization(orgId, userId)
        }
    }

    override fun cancelSync() {
        // Cancelling leaves the organization's entry in syncProgress, which the cancellation
        // handler sets back to idle.
        syncJob?.cancel()
    }

    override fun downloadRecordData(recordId: Uuid) {
        recordDataDownloader.downloadRecordData(recordId)
    }

    override fun downloadEcgAnalysisIfRemoteIsNewer(ecgReportId: Uuid) {
        ecgAnalysisDownloader.downloadEcgAnalysisIfRemoteIsNewer(ecgReportId)
    }

    private suspend fun syncOrganization(orgId: Uuid, userId: String) {
        val selectedOrgSync = MutableStateFlow<SyncProgress>(SyncProgress.Idle)
        syncProgress.update { it + (orgId to selectedOrgSync) }
        try {
            // A new SyncManager is requested from Koin for each run, built with this organization
            // id.
            val syncManager = get<SyncManager>(parameters = { parametersOf(orgId) })
            syncManager.synchronizeDatabase(orgId, userId, true)
                .collect { selectedOrgSync.value = it }
        } catch (_: CancellationException) {
            // A cancelled sync goes back to idle instead of being reported as failed
            selectedOrgSync.update { SyncProgress.Idle }
        } catch (e: EarlyExitException) {
            // This is checked before the general handler, so the sync's own error cause is kept,
            // along with the steps reached so far.
            selectedOrgSync.update { old -> SyncProgress.Failed(e.syncErrorCause, e, old.steps) }
        } catch (e: Exception) {
            // Any other exception is reported with the UNKNOWN cause, keeping the steps reached so
            // far.
            selectedOrgSync.update { old -> SyncProgress.Failed(SyncErrorCause.UNKNOWN, e, old.steps) }
        }
    }
}
