/*
 * Declares the storage contract the client uses to read and write veterinary data for the selected
 * organization, which is published as currentOrgId and switched through changeOrganization. Most
 * one-shot operations are suspend functions that return a Result the caller must unwrap;
 * updateRecordEnd and forceSync return nothing. Continuous reads return Flow, and the list-wide
 * observe methods take a sampleDuration that defaults to a private 500 millisecond constant.
 * Record-scoped elements such as NIBP results, drug infusions and monitor events are saved with a
 * recordId passed beside the element.
 */
package vet.inpulse.core.client.database.application

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.OrganizationUser
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.RecordDataElement
import vet.inpulse.core.models.model.RecordDataType
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.utils.InpulseExperimental

/**
 * Extends OrgConfigurationDBConnector, so an implementation must also supply every member declared
 * there.
 */
interface ApplicationDBConnector : OrgConfigurationDBConnector {
    // applicationDatabase
    val currentOrgId: StateFlow<Uuid?>

    // organizationDatabase related
    suspend fun changeOrganization(orgId: Uuid?): Result<Unit>

    // OrganizationUser related
    suspend fun loadUserByAccountIdOrNull(accountId: String): Result<OrganizationUser?>
    /**
     * Most save methods, this one included, hand back the saved type inside the Result rather than
     * Unit; saveOrganization and saveNibpRecordFavoriteMeasurement are the exceptions.
     */
    suspend fun saveUser(user: OrganizationUser): Result<OrganizationUser>

    // OrganizationData related
    suspend fun moveAllDataFromOneOrganizationToCurrent(fromOrg: Uuid?): Result<Unit>
    /**
     * The List type is non-nullable, so a successful Result holds a list, never null.
     */
    suspend fun loadAllOrganizationIds(): Result<List<Uuid>>

    // Organization related
    suspend fun saveOrganization(orgId: Uuid): Result<Unit>

    // ObserveMaxLastModified related
    fun observeMaxLastModified(): Flow<Instant?>

    // Establishment related
    fun observeEstablishments(
        sampleDuration: Duration = DEFAULT_OBSERVE_SAMPLE_DURATION,
    ): Flow<List<Establishment>>
    /**
     * Load methods of this shape wrap a nullable entity, so a successful Result can still carry
     * null and callers must check both the Result and the value.
     */
    suspend fun loadEstablishment(id: Uuid): Result<Establishment?>
    suspend fun saveEstablishment(establishment: Establishment): Result<Establishment>
    suspend fun deleteEstablishment(id: Uuid,): Result<Unit>

    // Patient related
    fun observePatients(
        sampleDuration: Duration = DEFAULT_OBSERVE_SAMPLE_DURATION,
    ): Flow<List<PatientItem>>
    /**
     * Takes a patient id like loadPatient but yields the PatientItem model, not the full Patient.
     */
    suspend fun loadPatientItem(patientId: Uuid): Result<PatientItem?>
    suspend fun loadPatient(id: Uuid): Result<Patient?>
    /**
     * Unlike observePatients, this per-owner stream takes no sampleDuration, so its interval
     * cannot be set by the caller.
     */
    fun observePatientsFromOwner(ownerId: Uuid): Flow<List<PatientItem>>
    suspend fun savePatient(patient: Patient): Result<Patient>
    suspend fun deletePatient(id: Uuid,): Result<Unit>

    // PatientEntity related
    suspend fun updateOwnerFromPatient(patientId: Uuid, newOwnerId: Uuid): Result<Unit>

    // Owner related
    fun observeOwners(
        sampleDuration: Duration = DEFAULT_OBSERVE_SAMPLE_DURATION,
    ): Flow<List<Owner>>
    suspend fun loadOwner(id: Uuid): Result<Owner?>
    suspend fun saveOwner(owner: Owner): Result<Owner>
    suspend fun deleteOwner(id: Uuid,): Result<Unit>

    // Veterinarian related
    fun observeVeterinarians(
        sampleDuration: Duration = DEFAULT_OBSERVE_SAMPLE_DURATION,
    ): Flow<List<Veterinarian>>
    suspend fun loadVeterinarian(id: Uuid): Result<Veterinarian?>
    suspend fun saveVeterinarian(veterinarian: Veterinarian): Result<Veterinarian>
    suspend fun deleteVeterinarian(id: Uuid): Result<Unit>
    /**
     * One-shot counterpart of observeVeterinariansFromUser; both select by the same userId.
     */
    suspend fun loadVeterinariansFromUser(userId: Uuid): Result<List<Veterinarian>>
    fun observeVeterinariansFromUser(userId: Uuid): Flow<List<Veterinarian>>

    // Record related
    suspend fun deleteRecord(id: Uuid,): Result<Unit>
    /**
     * The start value is a nullable Long inside the Result, so success does not guarantee a start
     * is present.
     */
    suspend fun loadRecordStart(recordId: Uuid): Result<Long?>
    fun observeRecords(
        sampleDuration: Duration = DEFAULT_OBSERVE_SAMPLE_DURATION,
    ): Flow<List<RecordItem>>
    fun observeRecordsFromPatient(patientId: Uuid): Flow<List<RecordItem>>
    fun observeRecord(recordId: Uuid): Flow<RecordItem?>
    suspend fun loadBaseRecordEntity(recordId: Uuid): Result<RecordEntity?>
    /**
     * Unlike loadBaseRecordEntity, the metadata type is non-nullable, so a successful Result
     * always holds a RecordMetadata.
     */
    suspend fun loadRecordMetadata(recordId: Uuid): Result<RecordMetadata>

    // AnestheticRecord related
    suspend fun loadAnestheticRecord(id: Uuid): Result<AnestheticRecord?>
    suspend fun saveAnestheticRecord(record: AnestheticRecord): Result<AnestheticRecord>
    /**
     * The ids argument is nullable, and the result is a Collection, not a List, so callers should
     * not rely on its order matching the ids given; the NIBP and ECG batch loaders share this
     * shape.
     */
    suspend fun loadAnestheticRecords(ids: Collection<Uuid>?): Result<Collection<AnestheticRecord>>

    // NIBPRecord related
    suspend fun loadNibpRecord(id: Uuid): Result<NibpRecord?>
    suspend fun saveNibpRecord(record: NibpRecord): Result<NibpRecord>
    suspend fun loadNibpRecords(ids: Collection<Uuid>?): Result<Collection<NibpRecord>>
    /**
     * Identifies the favorite measurement by a nullable Long time value rather than by a result
     * element id.
     */
    suspend fun saveNibpRecordFavoriteMeasurement(
        recordId: Uuid,
        measurementTime: Long?,
    ): Result<Unit>

    // EcgRecord related
    suspend fun loadEcgRecord(id: Uuid): Result<EcgRecord?>
    suspend fun saveEcgRecord(record: EcgRecord): Result<EcgRecord>
    suspend fun loadEcgRecords(ids: Collection<Uuid>?): Result<Collection<EcgRecord>>

    // EcgReport related
    fun observeEcgReportsFromRecord(recordId: Uuid): Flow<List<EcgReportItem>>
    /**
     * Saves the database-level EcgReportEntity, while observeEcgReportsFromRecord emits the
     * EcgReportItem model instead.
     */
    suspend fun saveEcgReportEntity(report: EcgReportEntity): Result<EcgReportEntity>
    suspend fun loadEcgReportEntity(reportId: Uuid): Result<EcgReportEntity?>
    suspend fun deleteEcgReport(reportId: Uuid): Result<Unit>

    // EcgRemoteReport related
    fun observeEcgRemoteReportsFromExam(examId: Uuid): Flow<List<TelemedicineReportRequest>>
    /**
     * Returns the TelemedicineReportRequest inside the Result, following the same save pattern as
     * the other entity types.
     */
    suspend fun saveEcgRemoteReport(remoteReport: TelemedicineReportRequest): Result<TelemedicineReportRequest>

    // NIBPResult related
    suspend fun saveNibpResult(
        nibpResult: NibpResultElement,
        recordId: Uuid,
    ): Result<NibpResultElement>
    /**
     * Looks a result up by its own entity id; the overload below selects by record and timestamp
     * instead.
     */
    suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultElement?>
    /**
     * Selects by the pair of record id and Long timestamp, and still yields a nullable element.
     */
    suspend fun loadNibpResult(
        recordId: Uuid,
        timestamp: Long,
    ): Result<NibpResultElement?>
    fun observeNibpResults(recordId: Uuid): Flow<List<NibpResultElement>>
    /**
     * One-shot read of the list that observeNibpResults streams for the same recordId; infusions
     * and monitor events follow the same load and observe pairing.
     */
    suspend fun loadNibpResults(recordId: Uuid): Result<List<NibpResultElement>>
    suspend fun deleteNibpResult(nibpResultId: Uuid): Result<Unit>

    // DrugInfusion related
    suspend fun saveDrugInfusion(
        infusion: DrugInfusionElement,
        recordId: Uuid,
    ): Result<DrugInfusionElement>
    /**
     * Returns a non-nullable List, so an empty list, not null, is how success without infusions is
     * expressed.
     */
    suspend fun loadDrugInfusions(recordId: Uuid): Result<List<DrugInfusionElement>>
    suspend fun loadDrugInfusion(infusionId: Uuid): Result<DrugInfusionElement?>
    fun observeDrugInfusions(recordId: Uuid): Flow<List<DrugInfusionElement>>
    suspend fun deleteDrugInfusion(infusionId: Uuid): Result<Unit>

    // MonitorEvent related
    suspend fun saveMonitorEvent(
        event: MonitorEventElement,
        recordId: Uuid,
    ): Result<MonitorEventElement>
    /**
     * Same record-scoped list shape as loadDrugInfusions, keyed by the owning recordId.
     */
    suspend fun loadMonitorEvents(recordId: Uuid): Result<List<MonitorEventElement>>
    suspend fun loadMonitorEvent(eventId: Uuid): Result<MonitorEventElement?>
    fun observeMonitorEvents(recordId: Uuid): Flow<List<MonitorEventElement>>
    suspend fun deleteMonitorEvent(eventId: Uuid): Result<Unit>

    // RecordDataEntity related
    suspend fun <T: RecordDataElement> updateRecordData(
        recordId: Uuid,
        type: RecordDataType,
        dataList: Collection<T>,
        lastModified: Long,
    ): Result<Unit>

    // RecordEntity related
    suspend fun updateRecordEnd(
        recordId: Uuid,
        recordEnd: Long?,
    )
    /**
     * All three data fields are nullable, so a caller can pass null for any of them in one call.
     */
    suspend fun updateRecordDataInfo(
        recordId: Uuid,
        dataUrl: String?,
        dataHash: String?,
        uploadTimestamp: Long?,
    ): Result<Unit>

    // Sync related
    @InpulseExperimental
    suspend fun forceSync()

    companion object {
        // Default for the sampleDuration of observeEstablishments, observePatients, observeOwners,
        // observeVeterinarians and observeRecords; being private, it cannot be referenced outside
        // the interface, so callers who want another interval pass their own Duration.
        private val DEFAULT_OBSERVE_SAMPLE_DURATION: Duration =
            500.toDuration(DurationUnit.MILLISECONDS)
    }
}
