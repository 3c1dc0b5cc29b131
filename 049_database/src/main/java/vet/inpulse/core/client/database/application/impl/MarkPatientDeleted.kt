package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

// Soft delete: the patient row is flagged as deleted and stamped with the current time.
internal fun ApplicationDBConnectorImpl.markPatientDeleted(id: Uuid): Result<Unit> = try {
    // The timestamp is epoch milliseconds from the shared clock; any exception becomes a failed
    // Result instead of propagating.
    dbEntities.updateDeleteStatusFromPatient(
        true,
        ApplicationDBConnectorImpl.clock.now().toEpochMilliseconds(),
        id
    )
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
