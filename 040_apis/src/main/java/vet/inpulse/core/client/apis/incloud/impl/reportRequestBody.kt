/*
 * Converts the response body into a single report request DTO, suspending until Ktor finishes
 * reading it.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

 suspend fun reportRequestBody(response: HttpResponse): IncloudTelemedicineReportRequestDTO = response.body()
