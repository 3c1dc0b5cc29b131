/*
 * Keeps an observable map from download id to that download's progress flow, which only subclasses
 * can add to, through updateDownloadState. Callers can watch the whole map through
 * currentDownloads, or follow a single id with observeDownload.
 */
package vet.inpulse.app.shared.analysis.downloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Abstract base class for data downloaders.
 */
abstract class DataDownloader(protected val scope: CoroutineScope) {

    private val _currentDownloads: MutableStateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>> =
        MutableStateFlow(emptyMap())
    val currentDownloads: StateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>> =
        _currentDownloads.asStateFlow()

    /**
     * Switches to the id's registered flow each time the map changes, and emits a fresh Idle
     * progress for the id until one is registered.
     */
    fun observeDownload(id: Uuid): Flow<SyncDownloadProgress> =
        _currentDownloads.flatMapLatest { downloads ->
            downloads[id] ?: MutableStateFlow(SyncDownloadProgress.Idle(id))
        }

    protected fun updateDownloadState(
        id: Uuid,
        state: StateFlow<SyncDownloadProgress>,
    ) {
        // Atomic copy-and-add, so registering an id again replaces its earlier flow; nothing in
        // this class removes entries.
        _currentDownloads.update { downloads ->
            downloads + (id to state)
        }
    }
}
