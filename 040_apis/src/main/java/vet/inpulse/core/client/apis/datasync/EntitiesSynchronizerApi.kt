/*
 * Declares the suspending client calls that push and pull an organization's clinical entities and
 * read shared reference data. Entity calls take an organization id string and return ApiResult2,
 * which carries either the typed payload or an ApiException. The reference-data calls take no
 * organization and use the standard Result, so their failures arrive as a Throwable. Sync calls
 * pair a request and a result of the same DTO type, and retrieve calls fetch a single DTO by its
 * id string.
 */
package vet.inpulse.core.client.apis.datasync

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.OrgConfiguration
import vet.inpulse.core.models.model.Species

interface EntitiesSynchronizerApi {

    /*
        SYNCHRONIZATION OF ENTITIES
     */

    suspend fun syncEstablishments(orgId: String, request: ApiSyncRequest<EstablishmentDTO>): ApiResult2<ApiSyncResult<EstablishmentDTO>, ApiException>

    /**
     * Each sync call is typed by one DTO, shared by the ApiSyncRequest and the returned
     * ApiSyncResult. An owner request can therefore only yield an owner result.
     */
    suspend fun syncOwners(orgId: String, request: ApiSyncRequest<OwnerDTO>): ApiResult2<ApiSyncResult<OwnerDTO>, ApiException>

    suspend fun syncPatients(orgId: String, request: ApiSyncRequest<PatientDTO>): ApiResult2<ApiSyncResult<PatientDTO>, ApiException>

    suspend fun syncVeterinarians(orgId: String, request: ApiSyncRequest<VeterinarianDTO>): ApiResult2<ApiSyncResult<VeterinarianDTO>, ApiException>

    /**
     * Record-level sync calls have the same shape as the entity calls above. Each takes the orgId
     * string alongside the request.
     */
    suspend fun syncAnestheticRecords(orgId: String, request: ApiSyncRequest<AnestheticRecordDTO>): ApiResult2<ApiSyncResult<AnestheticRecordDTO>, ApiException>

    suspend fun syncNibpRecords(orgId: String, request: ApiSyncRequest<NibpRecordDTO>): ApiResult2<ApiSyncResult<NibpRecordDTO>, ApiException>

    suspend fun syncEcgRecords(orgId: String, request: ApiSyncRequest<EcgRecordDTO>): ApiResult2<ApiSyncResult<EcgRecordDTO>, ApiException>

    suspend fun syncEcgReports(orgId: String, request: ApiSyncRequest<EcgReportDTO>): ApiResult2<ApiSyncResult<EcgReportDTO>, ApiException>

    suspend fun syncNibpResults(orgId: String, request: ApiSyncRequest<NibpResultDTO>): ApiResult2<ApiSyncResult<NibpResultDTO>, ApiException>

    suspend fun syncMonitorEvents(orgId: String, request: ApiSyncRequest<MonitorEventDTO>): ApiResult2<ApiSyncResult<MonitorEventDTO>, ApiException>

    suspend fun syncDrugInfusions(orgId: String, request: ApiSyncRequest<DrugInfusionDTO>): ApiResult2<ApiSyncResult<DrugInfusionDTO>, ApiException>


    /*
        ENTITIES RETRIEVAL BY IDS
     */

    suspend fun retrievePatient(orgId: String, entityId: String): ApiResult2<PatientDTO, ApiException>

    /**
     * Retrieve calls return the bare DTO on success rather than a sync result. All of them take
     * the orgId and an entity id string.
     */
    suspend fun retrieveOwner(orgId: String, entityId: String): ApiResult2<OwnerDTO, ApiException>

    suspend fun retrieveVeterinarian(orgId: String, entityId: String): ApiResult2<VeterinarianDTO, ApiException>

    suspend fun retrieveEstablishment(orgId: String, entityId: String): ApiResult2<EstablishmentDTO, ApiException>

    suspend fun retrieveAnestheticRecord(orgId: String, entityId: String): ApiResult2<AnestheticRecordDTO, ApiException>

    suspend fun retrieveNibpRecord(orgId: String, entityId: String): ApiResult2<NibpRecordDTO, ApiException>

    suspend fun retrieveEcgRecord(orgId: String, entityId: String): ApiResult2<EcgRecordDTO, ApiException>

    suspend fun retrieveEcgReport(orgId: String, entityId: String): ApiResult2<EcgReportDTO, ApiException>

    suspend fun retrieveNibpResult(orgId: String, entityId: String): ApiResult2<NibpResultDTO, ApiException>

    suspend fun retrieveDrugInfusion(orgId: String, entityId: String): ApiResult2<DrugInfusionDTO, ApiException>

    suspend fun retrieveMonitorEvent(orgId: String, entityId: String): ApiResult2<MonitorEventDTO, ApiException>


    /**
     * Returns a version number for each static data kind, as a map from DbVersionType to Int. It
     * takes no orgId and reports failure through Result instead of an ApiException.
     */
    suspend fun getServerStaticDataVersions(): Result<Map<DbVersionType, Int>>

    /**
     * These static reference lists are fetched whole, with no paging or filter parameter, and each
     * comes back as a Result wrapping a list.
     */
    suspend fun getAllDrugs(): Result<List<Drug>>

    /**
     * Returns the nested Drug.Classification type, which is listed separately from the drugs
     * themselves.
     */
    suspend fun getAllDrugClassifications(): Result<List<Drug.Classification>>

    suspend fun getAllDrugCombinations(): Result<List<DrugCombination>>

    suspend fun getAllSpecies(): Result<List<Species>>

    suspend fun getAllBreeds(): Result<List<Breed>>


    /**
     * Unlike the other record calls, this one takes only the record id, with no orgId, and returns
     * an EcgRecordInfoDTO.
     */
    suspend fun collectExamInfo(recordId: String): ApiResult2<EcgRecordInfoDTO, ApiException>


    /**
     * The map values are nullable Strings, so a configuration key can be present with no value
     * set.
     */
    suspend fun loadAllOrgConfigurations(orgId: String): ApiResult2<Map<OrgConfiguration, String?>, ApiException>
}
