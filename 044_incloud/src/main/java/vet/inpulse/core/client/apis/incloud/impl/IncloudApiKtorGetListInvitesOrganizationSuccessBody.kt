/*
 * Reads a response body as GetOrganizationInvitesResponse.Success by passing Ktor a TypeInfo for
 * that type and casting the converted result.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import vet.inpulse.core.client.apis.incloud.GetOrganizationInvitesResponse

internal suspend inline fun parseGetListInvitesOrganizationSuccess(httpResponse: HttpResponse) : GetOrganizationInvitesResponse.Success {
  
    // The try stops a throwing typeOf from failing the call, and the TypeInfo then carries only
    // the class.
    val typeInfo = TypeInfo(type = GetOrganizationInvitesResponse.Success::class,
      kotlinType = try { typeOf<GetOrganizationInvitesResponse.Success>()} catch (e: Throwable) {null}
    )
    return httpResponse.call.bodyNullable(typeInfo) as GetOrganizationInvitesResponse.Success
  
}
