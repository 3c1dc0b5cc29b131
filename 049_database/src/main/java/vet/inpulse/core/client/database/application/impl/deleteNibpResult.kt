/*
 * Flags a nibp result as deleted, stamped with the clock's current epoch milliseconds; any
 * exception becomes a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.deleteNibpResult(nibpResultId: Uuid): Result<Unit> = try {
    db.nibpResultQueries.updateDeletedStatus(true, ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(), nibpResultId)
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
