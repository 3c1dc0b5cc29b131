/*
 * Treats an analysis as present when a local one exists or the DTO has a non-blank analysis URL.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal suspend fun hasAnalysis(local: Boolean, dto: Any?): Boolean {
    if (local) return true
    val url = (dto as IncloudTelemedicineReportRequestDTO?)?.analysisUrl
    // Null, empty or whitespace-only URLs all count as no analysis.
    return !url.isNullOrBlank()
}
