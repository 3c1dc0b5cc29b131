package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO

/**
 * Parses a HTTP response into a single [VeterinarianDTO] object. 
 */
internal suspend inline fun parseVeterinarian(response: HttpResponse): VeterinarianDTO = response.body()
