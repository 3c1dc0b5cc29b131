package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.core.animate
import vet.inpulse.core.models.model.EcgReportParameterType

/** Briefly enlarges the suggested parameter of [type] and then brings it back to its normal scale. */
suspend fun animateSuggestedScalePulse(
    suggestedScales: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    type: EcgReportParameterType
) {
    // Both steps run in sequence because animate suspends until done; a missing entry for type
    // throws on the first frame.
    animate(
        initialValue = 1f,
        targetValue = 1.05f,
    ) { value, _ ->
        suggestedScales[type]!!.scale.value = value
    }

    // Starts at exactly the peak of the first step, so the scale never jumps before settling back
    // to 1.
    animate(
        initialValue = 1.05f,
        targetValue = 1f,
    ) { value, _ ->
        suggestedScales[type]!!.scale.value = value
    }
}
