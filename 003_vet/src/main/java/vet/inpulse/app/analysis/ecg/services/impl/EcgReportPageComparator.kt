/*
 * Compares report page view states by their page value, so sorting with it puts pages in ascending
 * page order.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

class EcgReportPageComparator : Comparator<EcgReportPageViewState> {
    override fun compare(a: EcgReportPageViewState, b: EcgReportPageViewState): Int {
        return a.page.compareTo(b.page)
    }
}
