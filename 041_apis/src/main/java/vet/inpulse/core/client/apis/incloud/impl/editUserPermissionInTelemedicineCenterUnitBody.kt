/*
 * Reads a permission-edit response body as Unit, so callers receive no payload.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun editUserPermissionInTelemedicineCenterUnitBody(response: HttpResponse) = response.body<Unit>()
