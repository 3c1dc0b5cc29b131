/*
 * Comparator over report parameters that compares the values getParameterOrder returns for each.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.app.shared.analysis.ecg.data.getParameterOrder
import vet.inpulse.core.models.model.EcgReportParameter

/** Orders report parameters by their display order. */
class ParameterOrderComparator : Comparator<EcgReportParameter> {
    override fun compare(a: EcgReportParameter, b: EcgReportParameter): Int {
        // Returns a negative value when a's order is lower, so ascending sorts place lower orders
        // first, and equal orders give 0.
        return compareValues(a.getParameterOrder(), b.getParameterOrder())
    }
}
