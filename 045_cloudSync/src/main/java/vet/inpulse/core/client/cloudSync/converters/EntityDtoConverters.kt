/*
 * Converts records in both directions between local database rows and the DTOs used for cloud
 * sync. The records covered are patients, establishments, owners, veterinarians, record subtypes,
 * ECG reports and telemedicine requests. Outgoing conversions turn Uuid ids into strings and copy
 * serverLastSyncTime into serverSyncTime. Incoming ones parse string ids with toUuid, take orgId
 * from the caller where the row needs it, and set syncError to null. A record DTO is stored as two
 * rows that share one id, the base RecordEntity and a subtype row. Going out, a joined view that
 * holds both is read back into a single DTO.
 */
package vet.inpulse.core.client.cloudSync.converters

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.AnestheticRecordEntityView
import vet.inpulse.core.client.database.EcgRecordEntity
import vet.inpulse.core.client.database.EcgRecordEntityView
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.NibpRecordEntityView
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.RecordDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.shared.utils.toUuid

/**
 * Outgoing patient mapping with no orgId or syncError in the result. A null gender is sent as
 * genderId 0, and toDbEntity stores genderId as gender without change. So a patient saved with
 * gender null comes back from the server as gender 0, not null. A null ownerId stays null and any
 * other ownerId is sent as its string form.
 */
@OptIn(ExperimentalUuidApi::class)
fun PatientEntity.toDTO() = PatientDTO.V1(
    name = name,
    ownerName = ownerName,
    genderId = gender ?: 0,
    speciesId = speciesId,
    customSpecies = customSpecies,
    breedId = breedId,
    customBreed = customBreed,
    birthDate = birthDate,
    weight = weight,
    id = id.toString(),
    ownerId = ownerId?.toString(),
    deleted = deleted,
    lastModified = lastModified,
    extraData = extraData,
    serverSyncTime = serverLastSyncTime
)

/**
 * orgId is a parameter, not read from the DTO. The caller decides which organization the patient
 * belongs to. String ids are parsed with toUuid.
 */
@OptIn(ExperimentalUuidApi::class)
fun PatientDTO.toDbEntity(orgId: Uuid): PatientEntity =
    when (this) {
        is PatientDTO.V1 ->
            PatientEntity(
                name = name,
                ownerName = ownerName,
                gender = genderId,
                speciesId = speciesId,
                customSpecies = customSpecies,
                breedId = breedId,
                customBreed = customBreed,
                birthDate = birthDate,
                weight = weight,
                id = id.toUuid(),
                ownerId = ownerId?.toUuid(),
                orgId = orgId,
                deleted = deleted,
                lastModified = lastModified,
                serverLastSyncTime = serverSyncTime,
                syncError = null,
                extraData = extraData
            )
    }

/**
 * Outgoing establishment mapping that copies the fields one to one, with the id as a string. The
 * local orgId and syncError are not part of the DTO, so they never leave the device.
 * serverLastSyncTime is sent under the DTO name serverSyncTime.
 */
@OptIn(ExperimentalUuidApi::class)
fun EstablishmentEntity.toDTO(): EstablishmentDTO.V1 = EstablishmentDTO.V1(
    name = name,
    address = address,
    registrationType = registrationType,
    registrationValue = registrationValue,
    legalName = legalName,
    phoneNumbers = phoneNumbers,
    logoUrl = logoUrl,
    id = id.toString(),
    deleted = deleted,
    lastModified = lastModified,
    extraData = extraData,
    serverSyncTime = serverLastSyncTime
)

/**
 * The DTO has no organization field; the caller supplies orgId.
 */
@OptIn(ExperimentalUuidApi::class)
fun EstablishmentDTO.toDbEntity(orgId: Uuid): EstablishmentEntity =
    when (this) {
        is EstablishmentDTO.V1 ->
            EstablishmentEntity(
                name = name,
                address = address,
                registrationType = registrationType,
                registrationValue = registrationValue,
                legalName = legalName,
                phoneNumbers = phoneNumbers,
                logoUrl = logoUrl,
                id = id.toUuid(),
                orgId = orgId,
                deleted = deleted,
                lastModified = lastModified,
                serverLastSyncTime = serverSyncTime,
                syncError = null,
                extraData = extraData
            )
    }

/**
 * Outgoing owner mapping that returns the concrete V1 type. orgId and syncError stay local. Every
 * other column, including the registration fields and phoneNumbers, goes out unchanged, with the
 * id turned into a string.
 */
@OptIn(ExperimentalUuidApi::class)
fun OwnerEntity.toDTO(): OwnerDTO.V1 = OwnerDTO.V1(
    name = name,
    gender = gender,
    registrationType = registrationType,
    registrationValue = registrationValue,
    phoneNumbers = phoneNumbers,
    email = email,
    address = address,
    id = id.toString(),
    deleted = deleted,
    lastModified = lastModified,
    extraData = extraData,
    serverSyncTime = serverLastSyncTime
)

/**
 * Incoming owner mapping from the only DTO version, V1. The orgId comes from the caller because
 * the DTO has none. syncError is set to null, so storing this row over an existing one drops any
 * sync error that was recorded locally for it. The id is parsed with toUuid.
 */
@OptIn(ExperimentalUuidApi::class)
fun OwnerDTO.toDbEntity(orgId: Uuid): OwnerEntity =
    when (this) {
        is OwnerDTO.V1 ->
            OwnerEntity(
                id = id.toUuid(),
                name = name,
                gender = gender,
                email = email,
                address = address,
                // Base fields
                orgId = orgId,
                lastModified = lastModified,
                deleted = deleted,
                serverLastSyncTime = serverSyncTime,
                syncError = null,
                extraData = extraData,
                registrationType = registrationType,
                registrationValue = registrationValue,
                phoneNumbers = phoneNumbers
            )
    }


/**
 * Outgoing veterinarian mapping. userId is optional: it is sent as its string form when set and as
 * null otherwise. All other fields go out one to one, apart from orgId and syncError, which stay
 * local.
 */
@OptIn(ExperimentalUuidApi::class)
fun VeterinarianEntity.toDTO(): VeterinarianDTO.V1 = VeterinarianDTO.V1(
    name = name,
    registrationType = registrationType,
    registrationValue = registrationValue,
    email = email,
    phoneNumbers = phoneNumbers,
    signatureUrl = signatureUrl,
    id = id.toString(),
    deleted = deleted,
    lastModified = lastModified,
    extraData = extraData,
    serverSyncTime = serverLastSyncTime,
    userId = userId?.toString()
)

/**
 * Incoming veterinarian mapping for V1 DTOs. The orgId is supplied by the caller, syncError is set
 * to null, and both the id and the optional userId are parsed with toUuid. A missing userId stays
 * null, so the row has no linked user.
 */
@OptIn(ExperimentalUuidApi::class)
fun VeterinarianDTO.toDbEntity(orgId: Uuid): VeterinarianEntity =
    when (this) {
        is VeterinarianDTO.V1 ->
            VeterinarianEntity(
                id = id.toUuid(),
                name = name,
                email = email,
                signatureUrl = signatureUrl,
                // Base fields
                orgId = orgId,
                lastModified = lastModified,
                deleted = deleted,
                serverLastSyncTime = serverSyncTime,
                syncError = null,
                extraData = extraData,
                registrationType = registrationType,
                registrationValue = registrationValue,
                phoneNumbers = phoneNumbers,
                // Optional id of the linked user
                userId = userId?.toUuid(),
            )
    }

/**
 * Builds the shared record row that every record DTO maps to, keyed by id. The type comes from
 * recordType(), so the subtype-specific row (anesthetic, NIBP or ECG) must use the same id to line
 * up with this row. recordExtraData fills the shared row here, while each subtype's own extraData
 * goes to its own entity.
 */
@OptIn(ExperimentalUuidApi::class)
fun RecordDTO.toBaseRecordDbEntity(orgId: Uuid): RecordEntity {
    // No version match is needed here because every value is read from RecordDTO itself. Only this
    // row stores patient, establishment, responsible, org, times, refCode, export data and
    // metadata. The subtype toDbEntity functions store none of these, so one DTO must pass through
    // both to store a complete record.
    return RecordEntity(
        id = id.toUuid(),
        recordType = recordType(),
        patientId = patientId?.toUuid(),
        // Id of the establishment responsible for the bundle
        establishmentId = establishmentId?.toUuid(),
        // Id of the clinician responsible for the bundle
        responsibleId = responsibleId?.toUuid(),
        // Id of the organization to which this bundle belongs
        orgId = orgId,
        recordStart = recordStart,
        recordEnd = recordEnd,
        refCode = refCode,
        // Export Data
        dataUploadTimestamp = dataUploadTimestamp,
        dataUrl = dataUrl,
        dataHash = dataHash,
        // Base fields
        lastModified = lastModified,
        deleted = deleted,
        serverLastSyncTime = serverSyncTime,
        syncError = null,
        recordExtraData = recordExtraData,
        metadata = metadata,
    )
}

/**
 * Builds only the anesthetic part of a record, keyed by the same id as the base row from
 * toBaseRecordDbEntity. There is no orgId parameter because org, patient and timing data live in
 * that base row. The optional people ids (auxiliary1Id, auxiliary2Id, surgeonId) are parsed with
 * toUuid, and a null one stays null.
 */
@OptIn(ExperimentalUuidApi::class)
fun AnestheticRecordDTO.toDbEntity(): AnestheticRecordEntity =
    when (this) {
        is AnestheticRecordDTO.V1 ->
            AnestheticRecordEntity(
                id = id.toUuid(),
                anestheticInductionMedication = anestheticInductionMedication,
                asaClassification = asaClassification,
                auxiliary1Id = auxiliary1Id?.toUuid(),
                auxiliary2Id = auxiliary2Id?.toUuid(),
                cardiacFrequency = cardiacFrequency,
                crt = crt,
                hoursInFasting = hoursInFasting,
                hydrationLevel = hydrationLevel,
                painScale = painScale,
                postAnestheticComments = postAnestheticComments,
                postAnestheticMedication = postAnestheticMedication,
                preEvalDrugs = preEvalDrugs,
                preEvalExams = preEvalExams,
                preanestheticMedication = preanestheticMedication,
                procedureDescription = procedureDescription,
                regionalBlock = regionalBlock,
                respiratoryFrequency = respiratoryFrequency,
                state = state,
                surgeonId = surgeonId?.toUuid(),
                temperature = temperature,
                ventilation = ventilation,
                extraData = extraData
            )
    }

/**
 * Outgoing anesthetic mapping that reads a view exposing base-record and subtype columns together.
 * One DTO therefore carries recordStart, patientId, the export data and recordExtraData next to
 * the clinical fields and the subtype's own extraData. Each optional id becomes a string or stays
 * null, and orgId is not sent.
 */
@OptIn(ExperimentalUuidApi::class)
fun AnestheticRecordEntityView.toDTO(): AnestheticRecordDTO.V1 = AnestheticRecordDTO.V1(
    recordStart = recordStart,
    recordEnd = recordEnd,
    anestheticInductionMedication = anestheticInductionMedication,
    asaClassification = asaClassification,
    auxiliary1Id = auxiliary1Id?.toString(),
    auxiliary2Id = auxiliary2Id?.toString(),
    cardiacFrequency = cardiacFrequency,
    crt = crt,
    establishmentId = establishmentId?.toString(),
    hoursInFasting = hoursInFasting,
    hydrationLevel = hydrationLevel,
    painScale = painScale,
    patientId = patientId?.toString(),
    postAnestheticComments = postAnestheticComments,
    postAnestheticMedication = postAnestheticMedication,
    preEvalDrugs = preEvalDrugs,
    preEvalExams = preEvalExams,
    preanestheticMedication = preanestheticMedication,
    procedureDescription = procedureDescription,
    regionalBlock = regionalBlock,
    respiratoryFrequency = respiratoryFrequency,
    responsibleId = responsibleId?.toString(),
    state = state,
    surgeonId = surgeonId?.toString(),
    temperature = temperature,
    ventilation = ventilation,
    refCode = refCode,
    id = id.toString(),
    dataUrl = dataUrl,
    dataUploadTimestamp = dataUploadTimestamp,
    dataHash = dataHash,
    deleted = deleted,
    lastModified = lastModified,
    recordExtraData = recordExtraData,
    extraData = extraData,
    metadata = metadata,
    serverSyncTime = serverLastSyncTime,
)

/**
 * Incoming NIBP mapping that stores only the pressure results, drugs, comments, conclusion and
 * presentedResult. These go under the record id. The patient, establishment, timing and export
 * fields are saved by toBaseRecordDbEntity with the same DTO.
 */
@OptIn(ExperimentalUuidApi::class)
fun NibpRecordDTO.toDbEntity(): NibpRecordEntity = when (this) {
    is NibpRecordDTO.V1 -> NibpRecordEntity(
        id = id.toUuid(),
        drugsInCourse = drugsInCourse,
        comments = comments,
        conclusion = conclusion,
        systolicPressureResult = systolicPressureResult,
        meanPressureResult = meanPressureResult,
        diastolicPressureResult = diastolicPressureResult,
        presentedResult = presentedResult,
        extraData = extraData
    )
}

/**
 * Outgoing NIBP mapping from the joined view. The base-record columns (ids, refCode, times,
 * dataUrl, dataHash, metadata, recordExtraData) and the subtype's extraData are merged into one V1
 * DTO. Each optional id is sent as a string or stays null.
 */
@OptIn(ExperimentalUuidApi::class)
fun NibpRecordEntityView.toDTO() = NibpRecordDTO.V1(
    refCode = refCode,
    drugsInCourse = drugsInCourse,
    comments = comments,
    conclusion = conclusion,
    systolicPressureResult = systolicPressureResult,
    meanPressureResult = meanPressureResult,
    diastolicPressureResult = diastolicPressureResult,
    presentedResult = presentedResult,
    id = id.toString(),
    patientId = patientId?.toString(),
    establishmentId = establishmentId?.toString(),
    responsibleId = responsibleId?.toString(),
    recordStart = recordStart,
    recordEnd = recordEnd,
    dataUrl = dataUrl,
    dataUploadTimestamp = dataUploadTimestamp,
    dataHash = dataHash,
    deleted = deleted,
    lastModified = lastModified,
    recordExtraData = recordExtraData,
    extraData = extraData,
    metadata = metadata,
    serverSyncTime = serverLastSyncTime,
)

/**
 * Incoming ECG mapping that keeps only drugs, comments, the optional requestorId and the subtype's
 * extraData. These go under the record id shared with the base row. A null requestorId stays null,
 * and any other value is parsed with toUuid.
 */
@OptIn(ExperimentalUuidApi::class)
fun EcgRecordDTO.toDbEntity(): EcgRecordEntity = when (this) {
    is EcgRecordDTO.V1 -> EcgRecordEntity(
        id = id.toUuid(),
        drugs = drugs,
        comments = comments,
        requestorId = requestorId?.toUuid(),
        extraData = extraData,
    )
}

/**
 * Outgoing ECG mapping from the joined view. requestorId and the base-record ids are turned into
 * strings where present. Timing, export data, metadata and both extraData maps are copied so that
 * the server receives the whole record in one DTO.
 */
@OptIn(ExperimentalUuidApi::class)
fun EcgRecordEntityView.toDTO() = EcgRecordDTO.V1(
    refCode = refCode,
    drugs = drugs,
    comments = comments,
    requestorId = requestorId?.toString(),
    id = id.toString(),
    patientId = patientId?.toString(),
    establishmentId = establishmentId?.toString(),
    responsibleId = responsibleId?.toString(),
    recordStart = recordStart,
    recordEnd = recordEnd,
    dataUrl = dataUrl,
    dataUploadTimestamp = dataUploadTimestamp,
    dataHash = dataHash,
    deleted = deleted,
    lastModified = lastModified,
    recordExtraData = recordExtraData,
    extraData = extraData,
    metadata = metadata,
    serverSyncTime = serverLastSyncTime,
)

/**
 * Outgoing ECG report mapping. Its declared return type is the EcgReportDTO base type, even though
 * the value is always V1. examId is required and always sent as a string, while cardiologistId may
 * be null. orgId and syncError stay local.
 */
@OptIn(ExperimentalUuidApi::class)
fun EcgReportEntity.toDTO(): EcgReportDTO = EcgReportDTO.V1(
    examId = examId.toString(),
    reportDate = reportDate,
    cardiologistId = cardiologistId?.toString(),
    conclusion = conclusion,
    comments = comments,
    analysisUrl = analysisUrl,
    id = id.toString(),
    deleted = deleted,
    lastModified = lastModified,
    extraData = extraData,
    serverSyncTime = serverLastSyncTime,
)

/**
 * Incoming ECG report mapping for V1 DTOs. examId is required and parsed with toUuid to link the
 * report to its exam. cardiologistId is parsed only when present. The orgId comes from the caller,
 * and syncError is set to null, so a report stored from server data carries no local sync error.
 */
@OptIn(ExperimentalUuidApi::class)
fun EcgReportDTO.toDbEntity(orgId: Uuid): EcgReportEntity = when (this) {
    is EcgReportDTO.V1 -> EcgReportEntity(
        id = id.toUuid(),
        examId = examId.toUuid(),
        orgId = orgId,
        reportDate = reportDate,
        cardiologistId = cardiologistId?.toUuid(),
        conclusion = conclusion,
        comments = comments,
        analysisUrl = analysisUrl,
        lastModified = lastModified,
        deleted = deleted,
        serverLastSyncTime = serverSyncTime,
        syncError = null,
        extraData = extraData,
    )
}

/**
 * Maps a server telemedicine request into its local row. recordType is always ECG_RECORD and
 * recordId comes from ecgRecordInfo, so this path only stores ECG requests. The state follows the
 * same order as toTelemedicineReportRequest: canceled wins over reported, and anything with
 * neither flag is REQUESTED. Unlike that function, nullable report and cancel fields are stored as
 * they are, with no null checks, and cancelReason stays unparsed.
 */
@OptIn(ExperimentalUuidApi::class)
fun IncloudTelemedicineReportRequestDTO.toDbEntity(
    orgId: Uuid,
): TelemedicineReportRequestEntity = TelemedicineReportRequestEntity(
    id = id,
    recordId = ecgRecordInfo.id,
    recordType = RecordType.ECG_RECORD,
    orgId = orgId,
    telemedicineCenterId = telemedicineCenterId,
    analystId = cardiologistId,
    analystName = cardiologistName,
    requestDate = requestDate,
    requestState = if (isCanceled) TelemedicineReportRequestState.CANCELED
    else if (isReported) TelemedicineReportRequestState.REPORTED
    else TelemedicineReportRequestState.REQUESTED,
    telemedicineCenterName = telemedicineCenterName,
    isUrgent = urgent,
    cancelReason = cancelReason,
    cancelComment = cancelComment,
    cancelDate = cancelDate,
    reportUrl = reportUrl,
    reportComment = reportComment,
    reportConclusion = reportConclusion,
    reportDate = reportDate,
    reportChatRoomUrl = chatRoomUrl,
    serverSyncTime = serverSyncTime,
    syncError = null,
)

/**
 * Builds the sealed request state from the server DTO; the canceled flag is checked before the
 * reported flag, so a request flagged both is treated as canceled. The `!!` operators mean a
 * canceled DTO must carry cancelComment and cancelDate, and a reported one must carry all report
 * fields plus the cardiologist; a missing value throws NullPointerException instead of producing a
 * partial state. syncError is passed through unchanged in every branch.
 */
@OptIn(ExperimentalUuidApi::class)
fun IncloudTelemedicineReportRequestDTO.toTelemedicineReportRequest(
    syncError: String?,
): TelemedicineReportRequest = if (isCanceled) TelemedicineReportRequest.Canceled(
    id = id,
    recordId = ecgRecordInfo.id,
    recordType = RecordType.ECG_RECORD,
    telemedicineCenterId = telemedicineCenterId,
    telemedicineCenterName = telemedicineCenterName,
    requestDate = requestDate,
    isUrgent = urgent,
    serverSyncTime = serverSyncTime,
    analystId = cardiologistId,
    analystName = cardiologistName,
    reason = TelemedicineReportRequestCancelReason.parse(cancelReason),
    comment = cancelComment!!,
    cancelDate = cancelDate!!,
    syncError = syncError,
)
else if (isReported) TelemedicineReportRequest.Reported(
    id = id,
    recordId = ecgRecordInfo.id,
    recordType = RecordType.ECG_RECORD,
    telemedicineCenterId = telemedicineCenterId,
    telemedicineCenterName = telemedicineCenterName,
    requestDate = requestDate,
    isUrgent = urgent,
    serverSyncTime = serverSyncTime,
    url = reportUrl!!,
    comment = reportComment!!,
    conclusion = reportConclusion!!,
    analystId = cardiologistId!!,
    analystName = cardiologistName!!,
    reportDate = reportDate!!,
    chatRoomUrl = chatRoomUrl,
    syncError = syncError
)
else TelemedicineReportRequest.Requested(
    id = id,
    recordId = ecgRecordInfo.id,
    recordType = RecordType.ECG_RECORD,
    telemedicineCenterId = telemedicineCenterId,
    telemedicineCenterName = telemedicineCenterName,
    requestDate = requestDate,
    isUrgent = urgent,
    serverSyncTime = serverSyncTime,
    syncError = syncError
)
