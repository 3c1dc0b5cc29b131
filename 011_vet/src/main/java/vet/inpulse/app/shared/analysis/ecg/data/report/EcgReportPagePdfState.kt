/*
 * Records a report page's PDF generation status alongside its view page and data hash.
 */
package vet.inpulse.app.shared.analysis.ecg.data.report

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage

data class EcgReportPagePdfState(
    val viewPage: EcgReportViewPage,
    val dataHash: String,
    val status: EcgReportPdfStatus,
)
