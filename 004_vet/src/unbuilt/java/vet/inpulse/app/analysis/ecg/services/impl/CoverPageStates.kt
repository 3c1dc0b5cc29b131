/*
 * Merges incoming cover page states into the shared report page list, renumbers every page, then
 * sorts by page number.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

internal fun EcgAnalysisServiceImpl.updateCoverPageStates(newStates: List<EcgReportState.PageAsImage>) {
    ecgReportPageStates.update {
        updateWithNewStates(it, newStates)
            .updatePageNumbers()
            .sortedBy(EcgReportState.PageAsImage::pageNumber)
    }
}
