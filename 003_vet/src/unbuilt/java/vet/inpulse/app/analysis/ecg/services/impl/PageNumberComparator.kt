/*
 * Sorts EcgReportPageViewState items ascending by page number; comparing any other type throws
 * ClassCastException from the casts.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

internal class PageNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as EcgReportPageViewState
        b as EcgReportPageViewState
        return compareValues(a.page, b.page)
    }
}
