/*
 * Opens a desktop window that shows SyncStatusView, driven by a mock sync starter for one random
 * organization id. That id's progress is flattened into one StateFlow, which the window collects,
 * so start, force and cancel requests update the view.
 */
package test.ui.sync

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.singleWindowApplication
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import vet.inpulse.app.root.views.SyncStatusView
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.mock.MockSyncStarter

@OptIn(ExperimentalUuidApi::class)
fun main() {
    val scope = CoroutineScope(SupervisorJob())

    val mockOrgId = Uuid.random()
    val mockSyncStarter = MockSyncStarter(mockOrgId)

    // Each new map drops the previous inner flow; a missing entry falls back to a flow holding
    // Idle.
    val syncProgress = mockSyncStarter.syncProgress.flatMapLatest {
        it[mockOrgId] ?: MutableStateFlow(SyncProgress.Idle)
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = SyncProgress.Idle
    )

    singleWindowApplication {
        val syncStatus = syncProgress.collectAsState().value
        SyncStatusView(
            onStartSyncRequest = { mockSyncStarter.startSync() },
            syncStatus = syncStatus,
            lastSyncedAt = null,
            hasPendingChanges = false,
            onOpenSyncStatusDetailsRequest = {},
            onForceSyncRequest = { mockSyncStarter.startSync() },
            onCancelSyncRequest = { mockSyncStarter.cancelSync() },
            modifier = Modifier
        )
    }

}
