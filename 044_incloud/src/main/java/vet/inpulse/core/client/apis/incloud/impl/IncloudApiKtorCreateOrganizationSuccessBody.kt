/*
 * Reads a Ktor response body as a CreateOrganizationResponse.Success using the same steps: build a
 * TypeInfo, then cast the result, suspending while the body is received and converted.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse

internal suspend inline fun parseCreateOrganizationSuccess(httpResponse: HttpResponse) : CreateOrganizationResponse.Success {
  
    val typeInfo = TypeInfo(type = CreateOrganizationResponse.Success::class,
      kotlinType = try { typeOf<CreateOrganizationResponse.Success>()} catch (e: Throwable) {null}
    )
    // If bodyNullable returns null, this non-null cast throws rather than returning.
    return httpResponse.call.bodyNullable(typeInfo) as CreateOrganizationResponse.Success
  
}
