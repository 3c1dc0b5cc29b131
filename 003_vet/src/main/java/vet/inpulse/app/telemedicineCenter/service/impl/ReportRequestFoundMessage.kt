/*
 * Deferred debug message naming the matched report request; a null report prints as "null" through
 * the string template.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class ReportRequestFoundMessage(private val report: IncloudTelemedicineReportRequestDTO?): () -> String {
    override fun invoke(): String = "IncloudTelemedicineReportRequestDTO found: $report"
}
