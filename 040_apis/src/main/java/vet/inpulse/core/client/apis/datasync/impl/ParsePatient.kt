package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.PatientDTO

/**
 * Parses a HTTP response into a single [PatientDTO] object. 
 */
internal suspend inline fun parsePatient(response: HttpResponse): PatientDTO = response.body()
