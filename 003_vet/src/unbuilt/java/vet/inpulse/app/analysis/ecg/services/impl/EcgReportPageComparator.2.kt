/*
 * Orders report page view states by ascending page value, so sorting with it lists pages in page
 * order.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

private class EcgReportPageComparator : Comparator<EcgReportPageViewState> {
    override fun compare(first: EcgReportPageViewState, second: EcgReportPageViewState): Int {
        return compareValues(first.page, second.page)
    }
}
