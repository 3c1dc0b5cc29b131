/*
 * Converts the response body into a list of report request DTOs; the declared return type alone
 * sets Ktor's target type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

 suspend fun pendingRecordsToBeReportedListBody(response: HttpResponse): List<IncloudTelemedicineReportRequestDTO> = response.body()
