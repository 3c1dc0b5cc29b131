/*
 * Sets a record's end value, which may be null, and stamps the current clock time, returning a
 * Result instead of throwing.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

internal suspend fun updateRecordEndResult(impl: ApplicationDBConnectorImpl, recordEnd: Long?, recordId: Uuid): Result<Unit> {
    return try {
        impl.dbEntities.updateRecordEnd(recordEnd, ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(), recordId)
        Result.success(Unit)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}
