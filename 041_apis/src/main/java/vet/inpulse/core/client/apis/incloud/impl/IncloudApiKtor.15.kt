package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.AcceptInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError

/**
 * The class opts in once because kotlin.uuid.Uuid is experimental and every method takes it.
 */
@OptIn(ExperimentalUuidApi::class)
class IncloudApiKtor : IncloudApi {

    override suspend fun removeInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, RemoveInviteFromOrganizationError> {
        // Building this lambda sends nothing; the request is made only when callApiParseBody
        // invokes it.
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/$organizationId/invite/remove/$email")
            }
        return callApiParseBody(response)
    }

    override suspend fun removeUserFromOrganization(
        organizationId: Uuid,
        userId: Uuid
    ): ApiResult2<Unit, RemoveUserFromOrganizationError> {
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/$organizationId/users/remove/$userId")
            }
        return callApiParseBody(response)
    }

    /**
     * Accepting is the only POST here, and it addresses the invite by its id alone, without an
     * organization id.
     */
    override suspend fun acceptMyInviteToJoinOrganization(
        inviteId: Uuid
    ): ApiResult2<Unit, AcceptInviteToOrganizationError> {
        val response: suspend () -> HttpResponse =
            {
                client.post(apiUrl / "organizations/invites/accept/${inviteId}")
            }
        return callApiParseBody(response)
    }

    override suspend fun removeMyInviteToJoinOrganization(
        inviteId: Uuid
    ): ApiResult2<Unit, RemoveInviteToOrganizationError> {
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/invites/remove/$inviteId")
            }
        return callApiParseBody(response)
    }
}
