/*
 * Suspends while Ktor reads the response body and converts it into an EcgReportDTO.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.EcgReportDTO

public suspend inline fun HttpResponse.ecgReportBody(): EcgReportDTO = body<EcgReportDTO>()
