package vet.inpulse.core.client.apis.datasync.impl

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO

/**
 * Ktor-backed implementation of [DataSyncApi].
 */
class DataSyncApiKtor() : DataSyncApi {

    /**
     * Chooses the API version passed to orgUrl; every retrieve call in this class uses V2.
     */
    enum class ApiLevel {
        V1,
        V2
    }

    override suspend fun retrieveOwner(orgId: String, entityId: String): ApiResult2<OwnerDTO, ApiException> {
        // Builds on the V2 organization URL and appends the owner path with the entityId at the
        // end.
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "owners/retrieve/$entityId"
        // The same get call serves all three methods; the expected result type comes from each
        // method's declared return type.
        return get(url)
    }

    override suspend fun retrieveVeterinarian(orgId: String, entityId: String): ApiResult2<VeterinarianDTO, ApiException> {
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "veterinarians/retrieve/$entityId"
        return get(url)
    }

    override suspend fun retrieveEstablishment(orgId: String, entityId: String): ApiResult2<EstablishmentDTO, ApiException> {
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "establishments/retrieve/$entityId"
        return get(url)
    }

}
