/*
 * Converts a Ktor response body into an EstablishmentDTO, fixing the type for Ktor's generic body
 * call.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO

public suspend inline fun HttpResponse.establishmentBody(): EstablishmentDTO = body<EstablishmentDTO>()
