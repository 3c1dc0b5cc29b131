/*
 * Decodes a response body into EditUserPermissionInOrganizationError by building a TypeInfo from
 * the class, plus the full Kotlin type when typeOf succeeds, and then casting the converted body.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInOrganizationError

internal suspend inline fun parseEditUserPermissionInOrganizationError(httpResponse: HttpResponse) : EditUserPermissionInOrganizationError {
  
    val typeInfo = TypeInfo(type = EditUserPermissionInOrganizationError::class,
      kotlinType = try { typeOf<EditUserPermissionInOrganizationError>()} catch (e: Throwable) {null}
    )
    // The cast throws if the converted value is null or is not this type.
    return httpResponse.call.bodyNullable(typeInfo) as EditUserPermissionInOrganizationError
  
}
