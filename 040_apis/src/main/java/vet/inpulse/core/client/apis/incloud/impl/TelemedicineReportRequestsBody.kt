/*
 * Decodes a response body into a list of telemedicine report request DTOs.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

/**
 * body() takes its list element type from this declared return type.
 */
internal suspend fun HttpResponse.telemedicineReportRequestsBody(): List<IncloudTelemedicineReportRequestDTO> =
    call.body()
