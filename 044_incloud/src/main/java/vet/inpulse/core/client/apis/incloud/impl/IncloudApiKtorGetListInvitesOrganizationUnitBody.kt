/*
 * Consumes a response body as Unit with the same TypeInfo request and cast used elsewhere; because
 * the function is inline, its body is copied into each caller.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parseGetListInvitesOrganizationUnit(httpResponse: HttpResponse) : Unit {
  
    val typeInfo = TypeInfo(type = Unit::class,
      kotlinType = try { typeOf<Unit>()} catch (e: Throwable) {null}
    )
    return httpResponse.call.bodyNullable(typeInfo) as Unit
  
}
