package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

/**
 * Ktor requests that edit telemedicine center user permissions, list pending
 * invites and send invites.
 */
@OptIn(ExperimentalUuidApi::class)
class IncloudApiKtor(
    val client: HttpClient,
    val apiUrl: Url,
) : IncloudApi {

    override suspend fun editUserPermissionInTelemedicineCenter(
        telemedicineCenterId: Uuid,
        userId: Uuid,
        permission: TelemedicineCenterUserPermissionType
    ): ApiResult2<Unit, EditUserPermissionInTelemedicineCenterError> =
        callApiParseBody {
            // The permission travels as the last path segment through its value, with no request
            // body; the ids are interpolated in their string form.
            client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/users/$userId/permission/${permission.value}")
        }

    /**
     * Failures carry no error detail, since the error type is Unit.
     */
    override suspend fun getListPendingInvitesTelemedicineCenter(
        telemedicineCenterId: Uuid
    ): ApiResult2<GetTelemedicineCenterPendingInvitesResponse.Success, Unit> =
        callApiParseBody {
            client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites")
        }

    override suspend fun createInviteToJoinTelemedicineCenter(
        telemedicineCenterId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToTelemedicineCenterError> =
        callApiParseBody {
            client.post(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites/send") {
                // Declares the body as JSON so the client can choose a serializer for the DTO;
                // without it, the email object has no matching content type.
                contentType(ContentType.Application.Json)
                // The email is the only data sent; the center comes from the path.
                setBody(InviteUserToTelemedicineCenterDTO(email))
            }
        }
}
