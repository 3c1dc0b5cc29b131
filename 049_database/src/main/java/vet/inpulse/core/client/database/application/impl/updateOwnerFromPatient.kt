/*
 * Moves a patient to a new owner, stamping the change with current epoch milliseconds; any
 * exception becomes a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.updateOwnerFromPatient(newOwnerId: Uuid, patientId: Uuid): Result<Unit> = try {
    dbEntities.updateOwnerFromPatient(newOwnerId, ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(), patientId)
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
