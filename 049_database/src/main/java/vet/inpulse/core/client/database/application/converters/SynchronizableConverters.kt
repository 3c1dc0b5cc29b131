/*
 * Converts between the database entity classes and the domain model classes for establishments,
 * patients, owners, veterinarians, records (anesthetic, NIBP, ECG), ECG reports and telemedicine
 * report requests. Reading (toModel) turns stored columns back into typed values: enum codes go
 * through each type's parse, comma-separated phone strings become lists, separate type and value
 * columns become a RegistrationId, and metadata JSON becomes RecordMetadata. Writing (toDbEntity)
 * reverses this and, for every type except telemedicine requests, sets serverLastSyncTime to 0 and
 * syncError to null, so the sync state carried by the model is dropped. Records are split across
 * two entities: toBaseRecordEntity fills the shared record columns and each record type's
 * toDbEntity fills its own columns, both under the model's id. Reading goes through view classes
 * that carry both sets of columns at once.
 */
package vet.inpulse.core.client.database.application.converters

import kotlin.uuid.Uuid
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
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.RegistrationId
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.utils.serializePhoneNumbers

/*
 * ──────────────────────────────────────────────────────────────────────────────
 *  ENTITY → MODEL  (DB → domínio)
 * ──────────────────────────────────────────────────────────────────────────────
 */

fun EstablishmentEntity.toModel(): Establishment =
    Establishment(
        id = id,
        name = name,
        address = address,
        legalName = legalName,
        registration = registrationValue?.let {
            // A registration exists only when registrationValue is set, and a null
            // registrationType then falls back to "CNPJ". For example, value "123" with type null
            // reads as RegistrationId("CNPJ", "123"), while type "X" with value null gives no
            // registration at all. A null phoneNumbers column becomes an empty list; otherwise the
            // string is split on commas, so the stored form must use commas as separators to read
            // back as the same list.
            RegistrationId(type = registrationType ?: "CNPJ", value = it)
        },
        phoneNumbers = phoneNumbers?.split(",") ?: emptyList(),
        logoUrl = logoUrl,
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        syncError = syncError,
        extraData = extraData
    )

/**
 * orgId is not a model field, so the caller supplies it and it is stored as given, including null.
 * The model's serverSyncTime and syncError are not written: the row always gets serverLastSyncTime
 * 0 and syncError null. The registration is split back into two nullable columns, so a null
 * registration leaves both columns null.
 */
fun Establishment.toDbEntity(orgId: Uuid?): EstablishmentEntity =
    EstablishmentEntity(
        id = id,
        name = name,
        address = address,
        legalName = legalName,
        orgId = orgId,
        registrationValue = registration?.value,
        registrationType = registration?.type,
        phoneNumbers = serializePhoneNumbers(phoneNumbers),
        lastModified = lastModified,
        deleted = deleted,
        logoUrl = logoUrl,
        serverLastSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )

/**
 * Gender is stored as a code and turned back into the enum by Gender.parse. What parse returns for
 * a null or unknown code is decided there, not here. All other columns are copied unchanged, and
 * serverLastSyncTime becomes the model's serverSyncTime.
 */
fun PatientEntity.toModel(): Patient =
    Patient(
        id = id,
        ownerName = ownerName,
        name = name,
        gender = Gender.parse(gender),
        birthDate = birthDate,
        speciesId = speciesId,
        customSpecies = customSpecies,
        breedId = breedId,
        customBreed = customBreed,
        weight = weight,
        ownerId = ownerId,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        deleted = deleted,
        syncError = syncError,
        extraData = extraData,
    )

/**
 * A null gender is stored as a null column; otherwise its dbValue is stored, which Gender.parse
 * reads back in toModel. As with the other writers, orgId comes from the caller and the sync
 * columns are reset to 0 and null whatever the model held.
 */
fun Patient.toDbEntity(orgId: Uuid?): PatientEntity =
    PatientEntity(
        id = id,
        ownerName = ownerName,
        name = name,
        gender = gender?.dbValue,
        speciesId = speciesId,
        customSpecies = customSpecies,
        breedId = breedId,
        customBreed = customBreed,
        birthDate = birthDate,
        weight = weight,
        ownerId = ownerId,
        orgId = orgId,
        lastModified = lastModified,
        deleted = deleted,
        serverLastSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )

/**
 * Follows the same rules as the establishment reader, but the registration is read into
 * personalRegistration and a missing type defaults to "CPF". Gender is parsed from its stored code
 * the same way as for patients.
 */
fun OwnerEntity.toModel(): Owner =
    Owner(
        id = id,
        name = name,
        gender = Gender.parse(gender),
        personalRegistration = registrationValue?.let {
            // This is built only when registrationValue is non-null. For example, value "987" with
            // a null type becomes RegistrationId("CPF", "987"), and a stored type is kept as it
            // is.
            RegistrationId(
                type = registrationType ?: "CPF",
                value = it
            )
        },
        phoneNumbers = phoneNumbers?.split(",") ?: emptyList(),
        email = email,
        address = address,
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        syncError = syncError,
        extraData = extraData
    )

/**
 * personalRegistration is split into registrationType and registrationValue, so a null
 * registration clears both columns. The sync columns are reset to serverLastSyncTime 0 and
 * syncError null, and orgId comes from the caller.
 */
fun Owner.toDbEntity(orgId: Uuid?): OwnerEntity =
    OwnerEntity(
        id = id,
        name = name,
        gender = gender?.dbValue,
        email = email,
        address = address,
        registrationValue = personalRegistration?.value,
        registrationType = personalRegistration?.type,
        phoneNumbers = serializePhoneNumbers(phoneNumbers),
        orgId = orgId,
        lastModified = lastModified,
        deleted = deleted,
        serverLastSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )

/**
 * Phone numbers and the registration follow the same read rules as the establishment reader; the
 * registration goes into professionalRegistration. userId and signatureUrl are copied unchanged,
 * null included.
 */
fun VeterinarianEntity.toModel(): Veterinarian =
    Veterinarian(
        id = id,
        email = email,
        name = name,
        phoneNumbers = phoneNumbers?.split(",") ?: emptyList(),
        signatureUrl = signatureUrl,
        professionalRegistration = registrationValue?.let {
            // When registrationValue is present but its type is null, the type defaults to "CRMV".
            // For example, value "55" becomes RegistrationId("CRMV", "55").
            RegistrationId(
                type = registrationType ?: "CRMV",
                value = it
            )
        },
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        syncError = syncError,
        extraData = extraData,
        userId = userId
    )

/**
 * professionalRegistration is split into two columns, and the phone list is serialized with
 * serializePhoneNumbers. The sync columns are reset to 0 and null, and orgId is taken from the
 * caller.
 */
fun Veterinarian.toDbEntity(orgId: Uuid?): VeterinarianEntity =
    VeterinarianEntity(
        id = id,
        email = email,
        deleted = deleted,
        lastModified = lastModified,
        name = name,
        phoneNumbers = serializePhoneNumbers(phoneNumbers),
        registrationType = professionalRegistration?.type,
        registrationValue = professionalRegistration?.value,
        signatureUrl = signatureUrl,
        userId = userId,
        orgId = orgId,
        serverLastSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )

/*
 * ──────────────────────────────────────────────────────────────────────────────
 *  RECORDS
 * ──────────────────────────────────────────────────────────────────────────────
 */

/* ---------- Common base ---------- */

fun Record.toBaseRecordEntity(orgId: Uuid?): RecordEntity =
    RecordEntity(
        id = id,
        recordType = recordType(),
        patientId = patientId,
        establishmentId = establishmentId,
        responsibleId = responsibleId,
        orgId = orgId,
        recordStart = recordStart,
        recordEnd = recordEnd,
        refCode = refCode,
        dataUploadTimestamp = dataUploadTimestamp,
        dataUrl = dataUrl,
        dataHash = dataHash,
        deleted = deleted,
        lastModified = lastModified,
        serverLastSyncTime = 0L,
        syncError = null,
        recordExtraData = recordExtraData,
        metadata = metadata?.serialize(),
    )

/* ---------- Anesthetic ---------- */

fun AnestheticRecord.toDbEntity(): AnestheticRecordEntity =
    AnestheticRecordEntity(
        id = id,
        anestheticInductionMedication = anestheticInductionMedication,
        asaClassification = asaClassification.dbValue,
        auxiliary1Id = auxiliary1Id,
        auxiliary2Id = auxiliary2Id,
        cardiacFrequency = cardiacFrequency,
        crt = crt,
        hoursInFasting = hoursInFasting,
        hydrationLevel = hydrationLevel.dbValue,
        painScale = painScale.dbValue,
        postAnestheticComments = postAnestheticComments,
        postAnestheticMedication = postAnestheticMedication,
        preEvalDrugs = preEvalDrugs,
        preEvalExams = preEvalExams,
        preanestheticMedication = preanestheticMedication,
        procedureDescription = procedureDescription,
        regionalBlock = regionalBlock,
        respiratoryFrequency = respiratoryFrequency,
        state = state.dbValue,
        surgeonId = surgeonId,
        temperature = temperature,
        ventilation = ventilation.dbValue,
        extraData = extraData,
    )

/**
 * The view carries both the shared record columns and the anesthetic columns, so one view row
 * yields a complete AnestheticRecord. ASA, Hydration, Pain, PatientState and Ventilation are
 * parsed from their stored codes; the writer stores each as its dbValue. Metadata is parsed from
 * JSON only when present, so a null column gives null metadata.
 */
fun AnestheticRecordEntityView.toModel(): AnestheticRecord =
    AnestheticRecord(
        recordStart = recordStart,
        recordEnd = recordEnd,
        anestheticInductionMedication = anestheticInductionMedication,
        asaClassification = ASA.parse(asaClassification),
        auxiliary1Id = auxiliary1Id,
        auxiliary2Id = auxiliary2Id,
        cardiacFrequency = cardiacFrequency,
        crt = crt,
        establishmentId = establishmentId,
        hoursInFasting = hoursInFasting,
        hydrationLevel = Hydration.parse(hydrationLevel),
        painScale = Pain.parse(painScale),
        patientId = patientId,
        postAnestheticComments = postAnestheticComments,
        postAnestheticMedication = postAnestheticMedication,
        preEvalDrugs = preEvalDrugs,
        preEvalExams = preEvalExams,
        preanestheticMedication = preanestheticMedication,
        procedureDescription = procedureDescription,
        regionalBlock = regionalBlock,
        respiratoryFrequency = respiratoryFrequency,
        responsibleId = responsibleId,
        state = PatientState.parse(state),
        surgeonId = surgeonId,
        temperature = temperature,
        ventilation = Ventilation.parse(ventilation),
        refCode = refCode,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        id = id,
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        syncError = syncError,
        recordExtraData = recordExtraData,
        metadata = metadata?.let { RecordMetadata.fromJson(it) },
        extraData = extraData
    )

/**
 * Extracts only the anesthetic-specific columns from a view row and keeps the enum columns as raw
 * stored codes, without parsing them. A null cardiacFrequency in the view becomes 0 here, so an
 * entity copied this way stores 0 where the view had null.
 */
fun AnestheticRecordEntityView.toAnestheticRecordEntity(): AnestheticRecordEntity =
    AnestheticRecordEntity(
        id = id,
        anestheticInductionMedication = anestheticInductionMedication,
        asaClassification = asaClassification,
        auxiliary1Id = auxiliary1Id,
        auxiliary2Id = auxiliary2Id,
        cardiacFrequency = cardiacFrequency ?: 0,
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
        surgeonId = surgeonId,
        temperature = temperature,
        ventilation = ventilation,
        extraData = extraData
    )

/* ---------- Nibp ---------- */

fun NibpRecord.toDbEntity(): NibpRecordEntity =
    NibpRecordEntity(
        id = id,
        drugsInCourse = drugsInCourse,
        comments = comments,
        conclusion = conclusion,
        systolicPressureResult = systolicPressureResult,
        meanPressureResult = meanPressureResult,
        diastolicPressureResult = diastolicPressureResult,
        presentedResult = presentedResult,
        extraData = extraData
    )

/**
 * Every NIBP and shared record column is copied unchanged, with no defaults for nulls. The only
 * conversion is metadata, which is parsed from JSON when it is non-null.
 */
fun NibpRecordEntityView.toModel(): NibpRecord =
    NibpRecord(
        id = id,
        presentedResult = presentedResult,
        diastolicPressureResult = diastolicPressureResult,
        meanPressureResult = meanPressureResult,
        systolicPressureResult = systolicPressureResult,
        conclusion = conclusion,
        comments = comments,
        drugsInCourse = drugsInCourse,
        refCode = refCode,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        deleted = deleted,
        recordStart = recordStart,
        recordEnd = recordEnd,
        responsibleId = responsibleId,
        establishmentId = establishmentId,
        patientId = patientId,
        syncError = syncError,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        recordExtraData = recordExtraData,
        extraData = extraData,
        metadata = metadata?.let { RecordMetadata.fromJson(it) }
    )

/* ---------- ECG ---------- */

fun EcgRecord.toDbEntity(): EcgRecordEntity =
    EcgRecordEntity(
        id = id,
        drugs = drugs,
        comments = comments,
        requestorId = requestorId,
        extraData = extraData
    )

/**
 * A null refCode, drugs or comments column becomes an empty string in the model, so stored null
 * and stored "" read back the same. requestorId and the remaining columns keep their nulls, and
 * metadata is parsed from JSON only when present.
 */
fun EcgRecordEntityView.toModel(): EcgRecord =
    EcgRecord(
        id = id,
        refCode = refCode.orEmpty(),
        drugs = drugs.orEmpty(),
        comments = comments.orEmpty(),
        requestorId = requestorId,
        recordStart = recordStart,
        recordEnd = recordEnd,
        establishmentId = establishmentId,
        patientId = patientId,
        responsibleId = responsibleId,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        deleted = deleted,
        syncError = syncError,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        recordExtraData = recordExtraData,
        extraData = extraData,
        metadata = metadata?.let { RecordMetadata.fromJson(it) }
    )

/**
 * The EcgAnalysis object itself is not stored. The caller passes analysisUrl (which may be null)
 * to record where the analysis is, along with a non-null orgId. The sync columns are reset to
 * serverLastSyncTime 0 and syncError null.
 */
fun EcgReport.toDbEntity(analysisUrl: String?, orgId: Uuid): EcgReportEntity =
    EcgReportEntity(
        id = id,
        examId = examId,
        orgId = orgId,
        reportDate = reportDate,
        cardiologistId = cardiologistId,
        conclusion = conclusion,
        comments = comments,
        analysisUrl = analysisUrl,
        lastModified = lastModified,
        deleted = deleted,
        serverLastSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )

/**
 * The analysis is not rebuilt from this entity: the caller supplies it, possibly null, and it is
 * placed in the model as given. The entity's analysisUrl is not read here.
 */
fun EcgReportEntity.toModel(analysis: EcgAnalysis?): EcgReport =
    EcgReport(
        id = id,
        examId = examId,
        reportDate = reportDate,
        cardiologistId = cardiologistId,
        conclusion = conclusion,
        comments = comments,
        analysis = analysis,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        deleted = deleted,
        syncError = syncError,
        extraData = extraData
    )


/*
 * ──────────────────────────────────────────────────────────────────────────────
 *  RECORDS - Telemedicine report requests
 * ──────────────────────────────────────────────────────────────────────────────
 */

fun TelemedicineReportRequestEntity.toModel(): TelemedicineReportRequest =
    when (requestState) {
        // The when has no else branch, so the stored requestState alone picks the subtype and
        // decides which of the optional columns are read. A Requested gets only the common
        // columns; any analyst, cancel or report columns stored on the row are ignored.
        TelemedicineReportRequestState.REQUESTED -> TelemedicineReportRequest.Requested(
            id = id,
            recordType = recordType,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenterId,
            telemedicineCenterName = telemedicineCenterName,
            requestDate = requestDate,
            isUrgent = isUrgent,
            serverSyncTime = serverSyncTime,
            syncError = syncError,
        )

        // The cancel reason is parsed from its stored code. A null cancelComment becomes "" and a
        // null cancelDate becomes 0; for example, a row with cancelDate null reads as cancelDate
        // 0. analystId and analystName are passed through as stored, nulls included.
        TelemedicineReportRequestState.CANCELED -> TelemedicineReportRequest.Canceled(
            id = id,
            recordType = recordType,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenterId,
            telemedicineCenterName = telemedicineCenterName,
            requestDate = requestDate,
            isUrgent = isUrgent,
            analystId = analystId,
            analystName = analystName,
            reason = TelemedicineReportRequestCancelReason.parse(cancelReason),
            comment = cancelComment.orEmpty(),
            cancelDate = cancelDate ?: 0,
            serverSyncTime = serverSyncTime,
            syncError = syncError,
        )

        // reportUrl and analystId are required: if either is null, checkNotNull throws
        // IllegalStateException with the request id in its message, and the whole read fails. The
        // optional text columns become "" when null, and a null reportDate becomes 0.
        TelemedicineReportRequestState.REPORTED -> TelemedicineReportRequest.Reported(
            id = id,
            recordType = recordType,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenterId,
            telemedicineCenterName = telemedicineCenterName,
            requestDate = requestDate,
            isUrgent = isUrgent,
            serverSyncTime = serverSyncTime,
            url = checkNotNull(reportUrl) { "Report URL should never be null (request $id)" },
            comment = reportComment.orEmpty(),
            conclusion = reportConclusion.orEmpty(),
            analystId = checkNotNull(analystId) { "Analyst id should never be null (request $id)" },
            analystName = analystName.orEmpty(),
            reportDate = reportDate ?: 0,
            chatRoomUrl = reportChatRoomUrl.orEmpty(),
            syncError = syncError,
        )
    }

/**
 * Flattens the three sealed subtypes into one row type, leaving the columns of the other states
 * null. Unlike the other writers here, it copies the model's serverSyncTime and syncError instead
 * of resetting them. orgId is required and comes from the caller.
 */
fun TelemedicineReportRequest.toDbEntity(orgId: Uuid): TelemedicineReportRequestEntity =
    let { entity ->
        val canceled = entity as? TelemedicineReportRequest.Canceled
        // Each safe cast is null unless the request is of that subtype. For example, a Requested
        // leaves every cancel and report column null, and a Canceled leaves every report column
        // null.
        val reported = entity as? TelemedicineReportRequest.Reported
        // Only Canceled and Reported carry an analyst, so a Requested stores a null analyst name.
        // The when covers the sealed subtypes without an else branch.
        val analysName = when (entity) {
            is TelemedicineReportRequest.Requested -> null
            is TelemedicineReportRequest.Canceled -> entity.analystName
            is TelemedicineReportRequest.Reported -> entity.analystName
        }
        // The analyst id follows the same rule as the name: it is null for Requested and copied
        // from Canceled or Reported. The reader requires it to be non-null for a Reported row.
        val analysId = when (entity) {
            is TelemedicineReportRequest.Requested -> null
            is TelemedicineReportRequest.Canceled -> entity.analystId
            is TelemedicineReportRequest.Reported -> entity.analystId
        }
        // requestState is taken from the model's state property. toModel switches on this column,
        // so it decides which subtype and which columns are read back for the row.
        TelemedicineReportRequestEntity(
            id = id,
            recordType = recordType,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenterId,
            telemedicineCenterName = telemedicineCenterName,
            requestState = state,
            requestDate = requestDate,
            isUrgent = isUrgent,
            orgId = orgId,
            analystId = analysId,
            analystName = analysName,
            cancelReason = canceled?.reason?.dbValue,
            cancelComment = canceled?.comment,
            cancelDate = canceled?.cancelDate,
            reportUrl = reported?.url,
            reportComment = reported?.comment,
            reportConclusion = reported?.conclusion,
            reportDate = reported?.reportDate,
            reportChatRoomUrl = reported?.chatRoomUrl,
            serverSyncTime = serverSyncTime,
            syncError = syncError,
        )
    }
