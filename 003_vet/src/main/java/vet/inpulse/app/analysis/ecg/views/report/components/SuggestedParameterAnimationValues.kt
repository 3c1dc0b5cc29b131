/*
 * Bundles mutable Compose state for a scale and a colour, passed around as one value.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

data class SuggestedParameterAnimationValues(
    val scale: MutableState<Float>,
    val color: MutableState<Color>
)
