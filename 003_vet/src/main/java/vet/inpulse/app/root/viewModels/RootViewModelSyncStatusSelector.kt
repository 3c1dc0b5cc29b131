/*
 * Picks the sync progress flow for one organization from a map keyed by org id.
 */
package vet.inpulse.app.root.viewModels

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.core.client.cloudSync.SyncProgress

@OptIn(ExperimentalUuidApi::class)
internal class RootViewModelSyncStatusSelector : suspend (
  Map<Uuid, StateFlow<SyncProgress>>,
  Uuid
) -> StateFlow<SyncProgress> {
  /**
   * An org with no entry gets a new flow fixed at Idle, never null, and a later map entry won't
   * update that flow.
   */
  override suspend fun invoke(
    syncMap: Map<Uuid, StateFlow<SyncProgress>>,
    orgId: Uuid
  ): StateFlow<SyncProgress> = syncMap[orgId] ?: MutableStateFlow(SyncProgress.Idle)
}
