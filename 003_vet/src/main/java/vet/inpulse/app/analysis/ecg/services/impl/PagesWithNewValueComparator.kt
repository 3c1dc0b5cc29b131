/*
 * Orders EcgReportPageViewState items ascending by page; both arguments must be that type, or the
 * casts throw ClassCastException.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

internal class PagesWithNewValueComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        a as EcgReportPageViewState
        b as EcgReportPageViewState
        return compareValues(a.page, b.page)
    }
}
