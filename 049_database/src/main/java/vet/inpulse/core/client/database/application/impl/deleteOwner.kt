/*
 * Flags an owner as deleted through the dbEntities helper, stamped with current epoch
 * milliseconds; exceptions become a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.deleteOwner(id: Uuid): Result<Unit> = try {
    dbEntities.updateDeleteStatusFromOwner(true, ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(), id)
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
