/*
 * Bundles the morphology view model's updateMarker into a three-argument callback for marker
 * edits, keeping the order type, Int value, lead.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.core.models.model.EcgLead

private class EcgAnalysisMorphologyUpdateMarker(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgMorphologyComplexMarkerType, Int, EcgLead) -> Unit {
    override fun invoke(
        type: EcgMorphologyComplexMarkerType,
        value: Int,
        lead: EcgLead
    ) {
        // No conversion or clamping happens here, so the value's valid range is whatever
        // updateMarker accepts.
        viewModel.updateMarker(type, value, lead)
    }
}
