/*
 * Decodes a failed cardiologist-removal response body into its error type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveCardiologistFromTelemedicineCenterError

/**
 * The payload must match what the client's body transformation can convert.
 */
internal suspend fun HttpResponse.parseRemoveCardiologistFromTelemedicineCenterError() =
    call.body<RemoveCardiologistFromTelemedicineCenterError>()
