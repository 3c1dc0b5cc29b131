/*
 * Reads a Ktor response body as a NibpResultDTO, suspending until Ktor finishes the conversion.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.NibpResultDTO

public suspend inline fun HttpResponse.nibpResultBody(): NibpResultDTO = body<NibpResultDTO>()
