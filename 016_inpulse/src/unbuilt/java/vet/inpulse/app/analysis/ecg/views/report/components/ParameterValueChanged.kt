/*
 * Builds a text-change callback that passes the stored nullable id and the result of
 * parameter.withValue(value) to the change handler.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.core.models.model.EcgReportParameter

internal class ParameterValueChanged(
    private val onParameterChanged: (Int?, EcgReportParameter) -> Unit,
    private val parameterId: Int?,
    private val parameter: EcgReportParameter,
) : (value: String) -> Unit {
    override fun invoke(
        value: String,
    ) {
        onParameterChanged(parameterId, parameter.withValue(value))
    }
}
