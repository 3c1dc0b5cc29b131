/*
 * Reads a Ktor response body as a CreateOrganizationResponse.Error by describing the target type
 * with a TypeInfo and casting whatever the client's body conversion returns.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse

internal suspend inline fun parseCreateOrganizationError(httpResponse: HttpResponse) : CreateOrganizationResponse.Error {
  
    // If typeOf throws, kotlinType is null and the TypeInfo carries only the class.
    val typeInfo = TypeInfo(type = CreateOrganizationResponse.Error::class,
      kotlinType = try { typeOf<CreateOrganizationResponse.Error>()} catch (e: Throwable) {null}
    )
    return httpResponse.call.bodyNullable(typeInfo) as CreateOrganizationResponse.Error
  
}
