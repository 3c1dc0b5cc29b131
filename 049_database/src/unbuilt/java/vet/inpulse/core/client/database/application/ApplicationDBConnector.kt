/*
 * Local data-access contract for the app, scoped to one organization at a time, with organization
 * configuration inherited from OrgConfigurationDBConnector. Reads come in two forms: suspend load
 * calls return a single Result, and observe calls return a Flow of current values. Saves return
 * the saved value inside a Result. Data that belongs to a record, such as NIBP results, drug
 * infusions, monitor events and ECG reports, is stored and queried by recordId. Batches of any
 * RecordDataElement can be written through updateRecordData for one RecordDataType with a
 * lastModified time. forceSync is marked experimental.
 */
package vet.inpulse.core.client.database.application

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

interface ApplicationDBConnector : OrgConfigurationDBConnector {
    /**
     * Nullable: a null organization is a valid selection, because changeOrganization and
     * moveAllDataFromOneOrganizationToCurrent both accept a null id.
     */
    val currentOrgId: StateFlow<Uuid?>

    /**
     * Change the organization in the database connection.
     */
    suspend fun changeOrganization(orgId: Uuid?): Result<Unit>

    /**
     * Get the organization user in the database connection with the selected account id
     */
    suspend fun loadUserByAccountIdOrNull(accountId: String): Result<OrganizationUser?>
    suspend fun saveUser(user: OrganizationUser): Result<OrganizationUser>
    /**
     * Move all data from the other organization database to the current one.
     */
    suspend fun moveAllDataFromOneOrganizationToCurrent(fromOrg: Uuid?): Result<Unit>

    /**
     * The list can contain null, standing for the null organization that changeOrganization
     * accepts, while saveOrganization below only takes a non-null id.
     */
    suspend fun loadAllOrganizationIds(): Result<List<Uuid?>>
    suspend fun saveOrganization(orgId: Uuid): Result<Unit>

    //region CRUD methods
    // ----------------------------------

    // Establishments
    fun observeEstablishments(): Flow<List<Establishment>>
    /**
     * The nullable payload lets a lookup succeed with no match, which is distinct from a failed
     * Result.
     */
    suspend fun loadEstablishment(id: Uuid): Result<Establishment?>
    suspend fun saveEstablishment(establishment: Establishment): Result<Establishment>
    suspend fun deleteEstablishment(id: Uuid): Result<Unit>

    // Patients
    fun observePatients(): Flow<List<PatientItem>>
    /**
     * The patient has two views under the same id: PatientItem is the form used by the observe
     * lists, and Patient is the form that savePatient writes.
     */
    suspend fun loadPatientItem(patientId: Uuid): Result<PatientItem?>
    suspend fun loadPatient(id: Uuid): Result<Patient?>
    fun observePatientsFromOwner(ownerId: Uuid): Flow<List<PatientItem>>
    suspend fun savePatient(patient: Patient): Result<Patient>
    suspend fun deletePatient(id: Uuid): Result<Unit>
    /**
     * Reassigns a patient to another owner by id, without passing a full Patient to savePatient.
     */
    suspend fun updateOwnerFromPatient(patientId: Uuid, newOwnerId: Uuid): Result<Unit>

    // Owners
    fun observeOwners(): Flow<List<Owner>>
    suspend fun loadOwner(id: Uuid): Result<Owner?>
    suspend fun saveOwner(owner: Owner): Result<Owner>
    suspend fun deleteOwner(id: Uuid): Result<Unit>

    // Veterinarians
    fun observeVeterinarians(): Flow<List<Veterinarian>>
    suspend fun loadVeterinarian(id: Uuid): Result<Veterinarian?>
    suspend fun saveVeterinarian(veterinarian: Veterinarian): Result<Veterinarian>
    suspend fun deleteVeterinarian(id: Uuid): Result<Unit>
    /**
     * One-shot and Flow forms of the same filter by linked user id.
     */
    suspend fun loadVeterinariansFromUser(userId: Uuid): Result<List<Veterinarian>>
    fun observeVeterinariansFromUser(userId: Uuid): Flow<List<Veterinarian>>

    // Records
    suspend fun deleteRecord(id: Uuid): Result<Unit>
    /**
     * Nullable, so a record can report no start time.
     */
    suspend fun loadRecordStart(recordId: Uuid): Result<Long?>
    fun observeRecords(): Flow<List<RecordItem>>
    fun observeRecordsFromPatient(patientId: Uuid): Flow<List<RecordItem>>
    /**
     * Emits null while no record matches the id, so collectors must handle a missing record.
     */
    fun observeRecord(recordId: Uuid): Flow<RecordItem?>
    /**
     * Loads the base record row by id, while loadRecordMetadata loads only its metadata. The typed
     * loaders below load the full anesthetic, NIBP or ECG record.
     */
    suspend fun loadBaseRecordEntity(recordId: Uuid): Result<RecordEntity?>
    suspend fun loadRecordMetadata(recordId: Uuid): Result<RecordMetadata?>

    // Anesthetic
    suspend fun loadAnestheticRecord(id: Uuid): Result<AnestheticRecord?>
    suspend fun saveAnestheticRecord(record: AnestheticRecord): Result<AnestheticRecord>
    /**
     * ids is itself nullable. The result is a Collection rather than a List, so the type promises
     * no order.
     */
    suspend fun loadAnestheticRecords(ids: Collection<Uuid>?): Result<Collection<AnestheticRecord>>
    // Blood Pressure
    suspend fun loadNibpRecord(id: Uuid): Result<NibpRecord?>
    suspend fun saveNibpRecord(record: NibpRecord): Result<NibpRecord>
    suspend fun loadNibpRecords(ids: Collection<Uuid>?): Result<Collection<NibpRecord>>
    // Ecg
    suspend fun loadEcgRecord(id: Uuid): Result<EcgRecord?>
    suspend fun saveEcgRecord(record: EcgRecord): Result<EcgRecord>
    suspend fun loadEcgRecords(ids: Collection<Uuid>?): Result<Collection<EcgRecord>>

    // Ecg Reports
    fun observeEcgReportsFromRecord(recordId: Uuid): Flow<List<EcgReportItem>>
    /**
     * ECG reports are written and loaded as database entities but observed as EcgReportItem
     * models.
     */
    suspend fun saveEcgReportEntity(report: EcgReportEntity): Result<EcgReportEntity>
    suspend fun loadEcgReportEntity(reportId: Uuid): Result<EcgReportEntity?>
    suspend fun deleteEcgReport(reportId: Uuid): Result<Unit>

    // ECG (Remote Reports)
    fun observeEcgRemoteReportsFromExam(examId: Uuid): Flow<List<TelemedicineReportRequest>>
    /**
     * Remote reports are saved as whole requests and observed by exam id rather than by record id.
     */
    suspend fun saveEcgRemoteReport(remoteReport: TelemedicineReportRequest): Result<TelemedicineReportRequest>

    // NIBP results
    suspend fun saveNibpResult(nibpResult: NibpResultElement, recordId: Uuid): Result<NibpResultElement>
    /**
     * There are two lookups with the same name: one by the result's own id, and the next by its
     * record id plus timestamp.
     */
    suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultElement?>
    suspend fun loadNibpResult(recordId: Uuid, timestamp: Long): Result<NibpResultElement?>
    fun observeNibpResults(recordId: Uuid): Flow<List<NibpResultElement>>
    suspend fun loadNibpResults(recordId: Uuid): Result<List<NibpResultElement>>
    /**
     * Deletes by the result's own id, not by recordId.
     */
    suspend fun deleteNibpResult(nibpResultId: Uuid): Result<Unit>

    // Drug infusions
    suspend fun saveDrugInfusion(infusion: DrugInfusionElement, recordId: Uuid): Result<DrugInfusionElement>
    /**
     * Infusions are listed and observed per record, but loaded and deleted by their own id.
     */
    suspend fun loadDrugInfusions(recordId: Uuid): Result<List<DrugInfusionElement>>
    suspend fun loadDrugInfusion(infusionId: Uuid): Result<DrugInfusionElement?>
    fun observeDrugInfusions(recordId: Uuid): Flow<List<DrugInfusionElement>>
    suspend fun deleteDrugInfusion(infusionId: Uuid): Result<Unit>

    // Monitor events
    suspend fun saveMonitorEvent(event: MonitorEventElement, recordId: Uuid): Result<MonitorEventElement>
    /**
     * Monitor events use the same pattern: listed and observed per record, then loaded and deleted
     * by event id.
     */
    suspend fun loadMonitorEvents(recordId: Uuid): Result<List<MonitorEventElement>>
    suspend fun loadMonitorEvent(eventId: Uuid): Result<MonitorEventElement?>
    fun observeMonitorEvents(recordId: Uuid): Flow<List<MonitorEventElement>>
    suspend fun deleteMonitorEvent(eventId: Uuid): Result<Unit>

    // Update generic record data
    suspend fun <T : RecordDataElement> updateRecordData(
        recordId: Uuid,
        type: RecordDataType,
        dataList: Collection<T>,
        lastModified: Long
    ): Result<Unit>
    /**
     * recordEnd may be null. This call returns no Result, so unlike the other writes its outcome
     * is not reported through a return value.
     */
    suspend fun updateRecordEnd(recordId: Uuid, recordEnd: Long?)
    // ----------------------------------

    @InpulseExperimental
    suspend fun forceSync()
    //endregion
}
