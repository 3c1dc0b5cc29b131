/*
 * Every public save here has the same shape. It switches to the dispatcher, opens a transaction,
 * asks the table's exists query for the entity's id, and then calls either the update, passing
 * each column as a named argument, or the insert with the whole entity. Because the update
 * arguments are named, a parameter added to or renamed in an update query stops this code from
 * compiling until the matching argument is written here. upsertBaseRecord differs from the others:
 * it has no withContext and no transaction of its own, so it runs on whatever thread and
 * transaction its caller is already in.
 */
package vet.inpulse.core.client.database.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.VeterinarianEntity

/*
 * Saves of synchronized rows: a row whose id is already stored is updated in place, otherwise it
 * is inserted. An update never deletes the row, so rows that refer to it keep their link. Each save
 * runs on the given dispatcher inside one transaction and returns its failure as a Result.
 */

/**
 * Writes the shared record row; the type-specific row is written by the caller in the same
 * transaction.
 */
internal fun upsertBaseRecord(queries: SynchronizableQueries, record: RecordEntity) = with(queries) {
    // Any non-null row means this id is already stored. executeAsOneOrNull throws if more than one
    // row matches, and that exception propagates into the caller's transaction.
    if (recordExists(record.id).executeAsOneOrNull() != null) {
        // Every column except id takes the incoming value, including deleted, lastModified,
        // serverLastSyncTime and syncError. The entity must therefore carry the full sync state
        // that should remain, not only the fields that changed.
        updateBaseRecord(
            recordType = record.recordType,
            patientId = record.patientId,
            establishmentId = record.establishmentId,
            responsibleId = record.responsibleId,
            orgId = record.orgId,
            recordStart = record.recordStart,
            recordEnd = record.recordEnd,
            refCode = record.refCode,
            dataUploadTimestamp = record.dataUploadTimestamp,
            dataUrl = record.dataUrl,
            dataHash = record.dataHash,
            deleted = record.deleted,
            lastModified = record.lastModified,
            serverLastSyncTime = record.serverLastSyncTime,
            syncError = record.syncError,
            metadata = record.metadata,
            recordExtraData = record.recordExtraData,
            id = record.id,
        )
    } else {
        insertRecord(record)
    }
}

suspend fun SynchronizableQueries.upsertEstablishment(
    entity: EstablishmentEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    // runCatching wraps the transaction, so a throwing insert or update first rolls the
    // transaction back and only then becomes a failed Result. The caller receives a value, not an
    // exception.
    runCatching {
        transaction {
            // The existence check and the write run in the same transaction, so no other write
            // through this transaction can fall between them.
            if (establishmentExists(entity.id).executeAsOneOrNull() != null) {
                updateEstablishment(
                    name = entity.name,
                    address = entity.address,
                    legalName = entity.legalName,
                    orgId = entity.orgId,
                    lastModified = entity.lastModified,
                    deleted = entity.deleted,
                    logoUrl = entity.logoUrl,
                    serverLastSyncTime = entity.serverLastSyncTime,
                    syncError = entity.syncError,
                    registrationType = entity.registrationType,
                    registrationValue = entity.registrationValue,
                    phoneNumbers = entity.phoneNumbers,
                    extraData = entity.extraData,
                    id = entity.id,
                )
            } else {
                insertEstablishment(entity)
            }
        }
    }
}

suspend fun SynchronizableQueries.upsertPatient(
    entity: PatientEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    runCatching {
        transaction {
            // For patients, speciesId and breedId are written next to customSpecies and
            // customBreed exactly as the entity holds them; this save does not check one against
            // the other.
            if (patientExists(entity.id).executeAsOneOrNull() != null) {
                updatePatient(
                    name = entity.name,
                    ownerName = entity.ownerName,
                    gender = entity.gender,
                    speciesId = entity.speciesId,
                    breedId = entity.breedId,
                    birthDate = entity.birthDate,
                    weight = entity.weight,
                    orgId = entity.orgId,
                    lastModified = entity.lastModified,
                    deleted = entity.deleted,
                    customSpecies = entity.customSpecies,
                    customBreed = entity.customBreed,
                    ownerId = entity.ownerId,
                    serverLastSyncTime = entity.serverLastSyncTime,
                    syncError = entity.syncError,
                    extraData = entity.extraData,
                    id = entity.id,
                )
            } else {
                insertPatient(entity)
            }
        }
    }
}

suspend fun SynchronizableQueries.upsertOwner(
    entity: OwnerEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    runCatching {
        transaction {
            // Owners follow the same pattern. Registration data and phone numbers are rewritten
            // together with the sync columns on every update of a stored id.
            if (ownerExists(entity.id).executeAsOneOrNull() != null) {
                updateOwner(
                    name = entity.name,
                    gender = entity.gender,
                    email = entity.email,
                    address = entity.address,
                    orgId = entity.orgId,
                    lastModified = entity.lastModified,
                    deleted = entity.deleted,
                    serverLastSyncTime = entity.serverLastSyncTime,
                    syncError = entity.syncError,
                    registrationType = entity.registrationType,
                    registrationValue = entity.registrationValue,
                    phoneNumbers = entity.phoneNumbers,
                    extraData = entity.extraData,
                    id = entity.id,
                )
            } else {
                insertOwner(entity)
            }
        }
    }
}

suspend fun SynchronizableQueries.upsertVeterinarian(
    entity: VeterinarianEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    runCatching {
        transaction {
            // userId is among the updated columns, so an update of a stored veterinarian can
            // change the user it is linked to.
            if (veterinarianExists(entity.id).executeAsOneOrNull() != null) {
                updateVeterinarian(
                    name = entity.name,
                    email = entity.email,
                    orgId = entity.orgId,
                    lastModified = entity.lastModified,
                    deleted = entity.deleted,
                    signatureUrl = entity.signatureUrl,
                    serverLastSyncTime = entity.serverLastSyncTime,
                    syncError = entity.syncError,
                    registrationType = entity.registrationType,
                    registrationValue = entity.registrationValue,
                    phoneNumbers = entity.phoneNumbers,
                    extraData = entity.extraData,
                    userId = entity.userId,
                    id = entity.id,
                )
            } else {
                insertVeterinarian(entity)
            }
        }
    }
}

suspend fun SynchronizableQueries.upsertEcgReport(
    entity: EcgReportEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    runCatching {
        transaction {
            // examId and cardiologistId are written as given; this save does not look up the exam
            // or the cardiologist.
            if (ecgReportExists(entity.id).executeAsOneOrNull() != null) {
                updateEcgReport(
                    examId = entity.examId,
                    orgId = entity.orgId,
                    reportDate = entity.reportDate,
                    cardiologistId = entity.cardiologistId,
                    conclusion = entity.conclusion,
                    comments = entity.comments,
                    analysisUrl = entity.analysisUrl,
                    lastModified = entity.lastModified,
                    deleted = entity.deleted,
                    serverLastSyncTime = entity.serverLastSyncTime,
                    syncError = entity.syncError,
                    extraData = entity.extraData,
                    id = entity.id,
                )
            } else {
                insertEcgReport(entity)
            }
        }
    }
}

/**
 * The base record and the anesthetic row are saved in one transaction.
 */
suspend fun upsertAnestheticRecord(
    queries: SynchronizableQueries,
    record: RecordEntity,
    anesthetic: AnestheticRecordEntity,
    dispatcher: CoroutineDispatcher,
): Result<Unit> = withContext(dispatcher) {
    runCatching {
        // The transaction body is an AnestheticUpsertTransaction built from the queries and both
        // rows. If it throws, both rows roll back together, and runCatching reports the failure as
        // a Result.
        queries.transaction(body = AnestheticUpsertTransaction(queries, record, anesthetic))
    }
}
