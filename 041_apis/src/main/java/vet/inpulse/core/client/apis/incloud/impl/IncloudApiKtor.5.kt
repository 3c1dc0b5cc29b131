package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.AcceptInviteToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromTelemedicineCenterError

/**
 * Ktor-backed implementation of [IncloudApi].
 */
public class IncloudApiKtor : IncloudApi
{
  override suspend fun removeInviteToJoinTelemedicineCenter(
    telemedicineCenterId: Uuid,
    inviteId: Uuid,
  ): ApiResult2<Unit, RemoveInviteFromTelemedicineCenterError>
  {
    return callApiParseBody {
      // Both ids go into the path in Uuid's standard hex-and-dash string form, which needs no URL
      // escaping.
      client.delete(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites/$inviteId/remove")
    }
  }

  // The error type is Unit, so a failed call carries no typed error detail.
  override suspend fun getMyInvitesToTelemedicineCenters(): ApiResult2<GetMyTelemedicineCenterPendingInvitesResponse.Success, Unit>
  {
    return callApiParseBody {
      client.get(apiUrl / "telemedicine_centers/invites")
    }
  }

  override suspend fun acceptInviteToJoinTelemedicineCenter(
    inviteId: Uuid,
  ): ApiResult2<Unit, AcceptInviteToTelemedicineCenterError>
  {
    return callApiParseBody {
      // No request body is sent; the invite id in the path is the only input.
      client.post(apiUrl / "telemedicine_centers/invites/$inviteId/accept")
    }
  }
}
