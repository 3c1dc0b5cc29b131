/*
 * Suspends while Ktor reads the response body and converts it into a list of report request DTOs.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

 suspend fun myFinishedReportRequestsListBody(response: HttpResponse): List<IncloudTelemedicineReportRequestDTO> = response.body()
