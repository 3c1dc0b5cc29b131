/*
 * Builds placeholder database rows for entities known only by id. Each row carries the given error
 * string and organisation id, and every other value is an empty string, null, zero or a fixed
 * constant. All values are passed by position, so each one's meaning follows the entity
 * constructor's parameter order, and any constructor change means rechecking these calls. Creators
 * for record-scoped entities (ECG report, NIBP result, monitor event, drug infusion, telemedicine
 * request) take a nullable recordId and list orgId last, unlike the patient, establishment, owner,
 * veterinarian and record creators.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.shared.models.fromString

// Placeholder reference for placeholder telemedicine requests whose veterinarian is unknown
private val wrongUuid = Uuid.fromString("99999999-9999-9999-9999-999999999999")

/**
 * The error string goes in the slot just before the final null, after the second 0L.
 */
fun createEmptyPatient(
    entityId: Uuid,
    orgId: Uuid,
    error: String,
): PatientEntity {
    val pet = PatientEntity(
        entityId, "", null, null, null, null, null, null, orgId, 0L, false, null, null, null,
        0L, error, null
    )
    return pet
}

fun createEmptyEstablishment(
    entityId: Uuid,
    orgId: Uuid,
    error: String,
): EstablishmentEntity {
    val est = EstablishmentEntity(
        entityId, "", null, null, orgId, 0L, false, null, 0L, error, null, null, null, null
    )
    return est
}

fun createEmptyOwner(
    entityId: Uuid,
    orgId: Uuid,
    error: String,
): OwnerEntity {
    val owner = OwnerEntity(
        entityId, "", null, null, null, orgId, 0L, false, 0L, error, null, null, null, null
    )
    return owner
}

fun createEmptyVeterinarian(
    entityId: Uuid,
    orgId: Uuid,
    error: String,
): VeterinarianEntity {
    val vet = VeterinarianEntity(
        entityId, "", null, orgId, 0L, false, null, 0L, error, null, null, null, null, null
    )
    return vet
}

/**
 * The record type is set to RecordType.UNKNOWN, because nothing about the real record is known.
 */
fun createEmptyRecord(
    entityId: Uuid,
    orgId: Uuid,
    error: String,
): RecordEntity {
    val record = RecordEntity(
        entityId, RecordType.UNKNOWN, null, null, null, orgId, 0L, null, null, null, null, null, false, 0L,
        0L, error, null, null
    )
    return record
}

/**
 * recordId may be null and is stored as given, so the placeholder can exist without a parent
 * record.
 */
fun createEmptyEcgReport(
    entityId: Uuid,
    recordId: Uuid?,
    error: String,
    orgId: Uuid,
): EcgReportEntity {
    val report = EcgReportEntity(
        entityId, recordId, orgId, 0L, null, "", "", null, 0L, false, 0L, error, null
    )
    return report
}

/**
 * Unlike the top-level creators, this one passes true in its boolean slot. The only non-zero,
 * non-null values are that flag, the ids and the error.
 */
fun createEmptyNibpResult(
    entityId: Uuid,
    recordId: Uuid?,
    error: String,
    orgId: Uuid,
): NibpResultEntity {
    val result = NibpResultEntity(
        entityId, recordId, orgId, 0, 0, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, true, 0L,
        error, null, null, null
    )
    return result
}

/**
 * This creator also passes true where the patient and record creators pass false.
 */
fun createEmptyMonitorEvent(
    entityId: Uuid,
    recordId: Uuid?,
    error: String,
    orgId: Uuid,
): MonitorEventEntity {
    val event = MonitorEventEntity(
        entityId, recordId, orgId, null, 0L, null, true, 0L, 0L, error
    )
    return event
}

/**
 * Besides the ids and the error, this creator fixes 0f, false, the integer 1 and true at their
 * positions.
 */
fun createEmptyDrugInfusion(
    entityId: Uuid,
    recordId: Uuid?,
    error: String,
    orgId: Uuid,
): DrugInfusionEntity {
    val infusion = DrugInfusionEntity(
        entityId, recordId, orgId, 0f, false, 1, null, 0L, null, null, true, 0L, 0L, error
    )
    return infusion
}

/**
 * The request is given RecordType.ECG_RECORD, state REQUESTED and the wrongUuid placeholder as its
 * veterinarian reference, whatever the real request held.
 */
fun createEmptyTelemedicineReportRequest(
    entityId: Uuid,
    recordId: Uuid?,
    error: String,
    orgId: Uuid,
): TelemedicineReportRequestEntity {
    val request = TelemedicineReportRequestEntity(
        entityId, RecordType.ECG_RECORD, recordId, orgId, wrongUuid,
        TelemedicineReportRequestState.REQUESTED, 0L, "", false, null, null, null, null, null, null, null, null,
        null, null, 0L, error
    )
    return request
}
