/*
 * Turns a completed Ktor response into a sync result typed over ECG report DTOs.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EcgReportDTO

suspend fun HttpResponse.syncEcgReports(): ApiSyncResult<EcgReportDTO> {
    // body() takes its target type from the declared return type, and a body that cannot be
    // converted throws.
    return body()
}
