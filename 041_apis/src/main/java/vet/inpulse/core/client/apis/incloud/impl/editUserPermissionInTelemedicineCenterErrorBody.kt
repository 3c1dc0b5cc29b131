/*
 * Decodes the error body of an attempt to edit a user's permission in a telemedicine center.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError

/**
 * Suspends until the body is read and converted.
 */
suspend fun editUserPermissionInTelemedicineCenterErrorBody(response: HttpResponse): EditUserPermissionInTelemedicineCenterError =
    response.body<EditUserPermissionInTelemedicineCenterError>()
