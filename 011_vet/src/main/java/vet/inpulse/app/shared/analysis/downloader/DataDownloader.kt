/*
 * Holds a shared map from download id to its progress StateFlow. Subclasses fill it through
 * updateDownloadState, and observeDownload follows the current flow for one id.
 */
package vet.inpulse.app.shared.analysis.downloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

abstract class DataDownloader(
    protected val scope: CoroutineScope,
) {
    private val _currentDownloads = MutableStateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>>(emptyMap())
    val currentDownloads = _currentDownloads.asStateFlow()

    fun observeDownload(id: Uuid): Flow<SyncDownloadProgress> = _currentDownloads
        .map { it[id] }
        .distinctUntilChanged()
        .transformLatest { flow ->
            emitAll(flow ?: MutableStateFlow(SyncDownloadProgress.Idle(id)))
        }

    protected fun updateDownloadState(
        id: Uuid,
        state: StateFlow<SyncDownloadProgress>,
    ) {
        // Registering an id again replaces its previous flow.
        _currentDownloads.update { current ->
            current + (id to state)
        }
    }
}
