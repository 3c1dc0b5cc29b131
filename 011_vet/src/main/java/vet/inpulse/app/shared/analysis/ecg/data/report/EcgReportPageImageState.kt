/*
 * Holds one report page's image state: its id, view page, data hash and PDF generation status.
 */
package vet.inpulse.app.shared.analysis.ecg.data.report

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage

data class EcgReportPageImageState(
    val id: Uuid,
    val viewPage: EcgReportViewPage,
    val dataHash: String,
    val status: EcgReportPdfStatus,
)
