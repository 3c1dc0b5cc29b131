/*
 * Deserializes the response body into a list of telemedicine center DTOs through the Ktor client.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal suspend fun parseTelemedicineCentersListBody(
    response: HttpResponse,
): List<IncloudTelemedicineCenterDTO> = response.body()
