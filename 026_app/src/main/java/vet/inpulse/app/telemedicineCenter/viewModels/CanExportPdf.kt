/*
 * Allows PDF export when analysis is true or the report DTO carries a non-null report URL.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal suspend fun canExportPdf(analysis: Boolean, dto: Any?): Boolean {
    // A null dto gives a null URL, so only the analysis flag decides.
    val reportUrl: String? = (dto as IncloudTelemedicineReportRequestDTO?)?.reportUrl
    return analysis || reportUrl != null
}
