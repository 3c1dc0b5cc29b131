/*
 * Bundles the morphology view model's updateParameter into a three-argument callback for parameter
 * edits, keeping the order type, Float value, lead.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.core.models.model.EcgLead

private class EcgAnalysisMorphologyUpdateParameter(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgMorphologyComplexParameterType, Float, EcgLead) -> Unit {
    override fun invoke(
        type: EcgMorphologyComplexParameterType,
        value: Float,
        lead: EcgLead
    ) {
        // The Float is forwarded untouched, so rounding or range limits, if any, belong to
        // updateParameter.
        viewModel.updateParameter(type, value, lead)
    }
}
