/*
 * Pulses one suggested parameter's color. The first animate call blends from unfocusedColor to
 * colorPrimary and suspends until it finishes. Only then does the second call blend back, writing
 * each frame's color into the same entry.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.core.animate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import vet.inpulse.core.models.model.EcgReportParameterType

/** Fades the suggested parameter of [type] to [colorPrimary] and back to [unfocusedColor]. */
suspend fun animateSuggestedColorFade(
    unfocusedColor: Color,
    colorPrimary: Color,
    suggestedScales: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    type: EcgReportParameterType
) {
    animate(
        initialValue = 0f,
        targetValue = 1f,
    ) { value, _ ->
        val newColor = lerp(unfocusedColor, colorPrimary, value)
        // The !! throws if suggestedScales has no entry for type, so callers must add every
        // animated type to the map first.
        suggestedScales[type]!!.color.value = newColor
    }

    animate(
        initialValue = 1f,
        targetValue = 0f,
    ) { value, _ ->
        val newColor = lerp(unfocusedColor, colorPrimary, value)
        suggestedScales[type]!!.color.value = newColor
    }
}
