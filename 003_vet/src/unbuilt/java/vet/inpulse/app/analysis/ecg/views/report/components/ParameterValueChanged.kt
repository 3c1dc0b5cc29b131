/*
 * Turns an edit of a suggested field into an updated parameter and reports it with its selected
 * id. An existing parameter gets the new value via withValue; otherwise a V1 parameter of the
 * suggested type is built.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import vet.inpulse.app.shared.analysis.ecg.data.isHRSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isTParameter
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType

internal class ParameterValueChanged(
    private val parameter: EcgReportParameter?,
    private val scope: LazyStaggeredGridItemScope,
    private val selectedParameters: Map<Int, EcgReportParameter>,
    private val onParameterChanged: (Int?, EcgReportParameter) -> Unit,
    private val suggestedParameterType: EcgReportParameterType,
    ) : (String) -> Unit {
    override fun invoke(newValue: String) {
        with(scope) {
            // If there is no existing parameter and the type is unsupported, this yields null, so
            // return@with skips the callback.
            val newParameter = parameter.let { p ->
                p?.withValue(newValue) ?: run {
                    when (suggestedParameterType) {
                        is EcgComplexParameterType -> EcgReportParameter.V1.Complex(
                            type = suggestedParameterType,
                            value = newValue,
                            lead = EcgLead.D2
                                .takeIf { suggestedParameterType.isTParameter().not() && suggestedParameterType.isHRSuggested().not() }
                        )

                        is OtherEcgReportParameterType -> EcgReportParameter.V1.Other(
                            type = suggestedParameterType,
                            value = newValue,
                            lead = EcgLead.D2
                                .takeIf { suggestedParameterType.isTParameter().not() && suggestedParameterType.isHRSuggested().not() }
                        )

                        else -> null
                    }
                }
            } ?: return@with
            // Takes the key of the first entry equal to the original parameter. For example, {3 to
            // P} reports (3, P.withValue("12")) for the input "12", while a newly built parameter
            // gets a null id.
            val ecgReportParameterId = selectedParameters.entries.firstOrNull { (_, v) ->
                v == parameter
            }?.key
            onParameterChanged(ecgReportParameterId, newParameter)
        }
    }

}
