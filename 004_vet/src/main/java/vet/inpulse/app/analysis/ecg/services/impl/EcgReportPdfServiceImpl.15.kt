package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

private fun EcgReportState.PageAsPdf.toStringDebug(): String {
    // The property is copied to a local so the when can smart-cast it to each Status subtype.
    val status = status
    val data = when (status) {
        is EcgReportState.Status.Generated -> "Generated(${status.data.size} bytes)"
        is EcgReportState.Status.Error -> "Error(${status.message})"
        EcgReportState.Status.Generating -> "Generating"
    }
    // Only the byte count of a generated PDF is printed, never its contents.
    return "$data - Hash: $dataHash"
}
