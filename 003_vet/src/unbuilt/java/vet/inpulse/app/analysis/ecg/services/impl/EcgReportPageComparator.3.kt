/*
 * Orders report page view states by ascending page number using compareValues.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

private class EcgReportPageComparator<T : EcgReportPageViewState> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.page, b.page)
}
