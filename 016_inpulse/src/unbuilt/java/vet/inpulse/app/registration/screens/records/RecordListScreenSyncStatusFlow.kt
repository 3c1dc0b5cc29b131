/*
 * Adapts a download progress flow into a cold flow of sync statuses, recomputed by getSyncStatus
 * from a fixed record and settings.
 */
package vet.inpulse.app.registration.screens.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.InpulseSettings
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.RecordItem

// Maps each download progress update to the sync status of the given record.
class RecordListScreenSyncStatusFlow(
  private val source: Flow<SyncDownloadProgress>,
  private val record: RecordItem,
  private val settings: InpulseSettings,
) : Flow<DataSyncStatus> {

  /**
   * Each collect call starts a new collection of the source.
   */
  override suspend fun collect(collector: FlowCollector<DataSyncStatus>) = source.collect { value ->
    val status = getSyncStatus(record, value, settings)
    // Emitting inside the source's collector means a slow downstream suspends the source, and
    // repeated statuses are passed on unfiltered.
    collector.emit(status)
  }
}
