/*
 * Turns each new text value into a copy of the stored parameter via withValue and reports it with
 * the fixed, possibly null, id.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.core.models.model.EcgReportParameter

internal class ExistingParameterValueChanged(
    private val onParameterChanged: (Int?, EcgReportParameter) -> Unit,
    private val parameterIdFound: Int?,
    private val parameter: EcgReportParameter
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        onParameterChanged(parameterIdFound, parameter.withValue(newValue))
    }

}
