/*
 * Consumes a response body as Unit, using the same TypeInfo request and cast as the other body
 * parsers.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parseEditUserPermissionInOrganizationUnit(httpResponse: HttpResponse) : Unit {
  
    val typeInfo = TypeInfo(type = Unit::class,
      kotlinType = try { typeOf<Unit>()} catch (e: Throwable) {null}
    )
    // This returns only if conversion yields Unit; a null result makes the cast throw.
    return httpResponse.call.bodyNullable(typeInfo) as Unit
  
}
