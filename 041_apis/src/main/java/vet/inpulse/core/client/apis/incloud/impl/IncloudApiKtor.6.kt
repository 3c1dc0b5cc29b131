package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterInfoResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationImageUrlDTO
import vet.inpulse.core.client.apis.incloud.RemoveInviteToTelemedicineCenterError

/**
 * Ktor implementation of [IncloudApi]: the telemedicine center requests that remove an
 * invite, fetch center info and update a center's image over HTTP.
 */
class IncloudApiKtor : IncloudApi {
    override suspend fun removeMyInviteToJoinTelemedicineCenter(
        inviteId: Uuid,
    ): ApiResult2<Unit, RemoveInviteToTelemedicineCenterError> = callApiParseBody {
        // Uuid's string form is hex digits and dashes, so it fits in the path without escaping.
        client.delete(apiUrl / "telemedicine_centers/invites/$inviteId/remove")
    }

    override suspend fun getTelemedicineCenterInfo(
        telemedicineCenterId: Uuid,
    ): ApiResult2<GetTelemedicineCenterInfoResponse.Success, Unit> = callApiParseBody {
        client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/info")
    }

    override suspend fun updateTelemedicineCenterImage(
        telemedicineCenterId: Uuid,
        imageUrl: String?,
    ): ApiResult2<Unit, Unit> = callApiParseBody {
        client.post(apiUrl / "telemedicine_centers/$telemedicineCenterId/edit_image") {
            // Declaring JSON here tells setBody to encode the DTO as JSON; without a content type
            // the body has no declared format.
            contentType(ContentType.Application.Json)
            // A null imageUrl still sends the request, wrapped in the DTO, rather than skipping
            // the call.
            setBody(OrganizationImageUrlDTO(imageUrl))
        }
    }
}
