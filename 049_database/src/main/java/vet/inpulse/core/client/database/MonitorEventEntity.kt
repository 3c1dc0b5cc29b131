/*
 * Holds one monitor event row, including its deletion flag, its modification and server sync times
 * and its sync error, for use with SQLDelight.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class MonitorEventEntity(
    val id: Uuid,
    val recordId: Uuid?,
    val orgId: Uuid,
    val eventDescription: String?,
    val timestamp: Long,
    val eventType: Int?,
    val deleted: Boolean,
    val lastModified: Long,
    val serverLastSyncTime: Long,
    val syncError: String?
) {
    /**
     * Maps the three Uuid columns to String and widens the event type from Int to Long.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val recordIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val eventTypeAdapter: ColumnAdapter<Int, Long>,
    )
}
