/*
 * Shows SyncStatusView in a single window, fed by MockSyncStarter. The starter's per-organization
 * progress map is narrowed to one random organization's flow and held as a StateFlow in a
 * background scope, and the window collects it as Compose state. Only the species-failed action
 * does anything: it restarts the mock sync.
 */
package test.ui.sync

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.singleWindowApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlin.uuid.Uuid
import vet.inpulse.app.root.views.SyncStatusView
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.mock.MockSyncStarter

fun main() {
    val scope = CoroutineScope(SupervisorJob())
    val orgId = Uuid.random()
    val starter = MockSyncStarter(orgId)

    // flatMapLatest switches to the new flow whenever the map emits; an organization missing from
    // the map yields a flow fixed at Idle.
    val syncStatus = starter.syncProgress.flatMapLatest { syncMap ->
        syncMap[orgId] ?: MutableStateFlow(SyncProgress.Idle)
    }.stateIn(scope, SharingStarted.Eagerly, SyncProgress.Idle)

    singleWindowApplication {
        val syncStatusState by syncStatus.collectAsState()

        SyncStatusView(
            modifier = Modifier,
            syncStatus = syncStatusState,
            onSpeciesFailedClick = remember(starter) {
                {
                    starter.startSync()
                }
            },
            onBreedLoadingRetryClick = remember { {} },
            onDeletePatientsConflictsClick = remember { {} },
            onDeleteClientsConflictsClick = remember { {} },
        )
    }
}
