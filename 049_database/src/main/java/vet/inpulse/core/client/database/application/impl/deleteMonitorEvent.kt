/*
 * Flags a monitor event as deleted, stamped with the clock's current epoch milliseconds; any
 * exception becomes a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.deleteMonitorEvent(eventId: Uuid): Result<Unit> = try {
    db.monitorEventQueries.updateDeletedStatus(true, ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(), eventId)
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
