/*
 * Comparator that sorts report parameter types in ascending order of their parameterOrder value,
 * treating types with equal order as equal.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import vet.inpulse.app.shared.analysis.ecg.data.parameterOrder
import vet.inpulse.core.models.model.EcgReportParameterType

class ParameterOrderComparator<T : EcgReportParameterType> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues(a.parameterOrder, b.parameterOrder)
}
