package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInOrganizationError
import vet.inpulse.core.client.apis.incloud.GetOrganizationInvitesResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationDTO
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationError
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

class IncloudApiKtor(
    val apiUrl: Url,
    val client: HttpClient
) : IncloudApi {

    override suspend fun getListInvitesOrganization(
        organizationId: Uuid,
    ): ApiResult2<GetOrganizationInvitesResponse.Success, Unit> {
        return callApiParseBody {
            // Uuid interpolates in its standard hyphenated form, so the id lands in the path as
            // is.
            val apiUrlPath = apiUrl / "organizations/$organizationId/invites/list"

            client.get {
                // takeFrom sets the request URL from the joined path under apiUrl.
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Get
            }
        }
    }

    override suspend fun editUserPermissionInOrganization(
        organizationId: Uuid,
        userId: Uuid,
        permission: OrganizationUserPermissionType,
    ): ApiResult2<Unit, EditUserPermissionInOrganizationError> {
        return callApiParseBody {
            // The new permission travels only in the path, as its value string, and the request
            // has no body. The value must therefore stay path-safe.
            val apiUrlPath =
                apiUrl / "organizations/$organizationId/users/edit_permission/$userId/${permission.value}"

            client.get {
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Get
            }
        }
    }

    override suspend fun createInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToOrganizationError> {
        return callApiParseBody {
            val apiUrlPath = apiUrl / "organizations/$organizationId/invites/create"

            client.post {
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Post
                // The email is sent in a JSON body, not the path, so it needs no URL encoding. The
                // content type is set so the DTO is written as JSON.
                contentType(ContentType.Application.Json)
                setBody(
                    InviteUserToOrganizationDTO(
                        email = email
                    )
                )
            }
        }
    }
}
