/*
 * Holds one overlay color per morphology selection zone.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.ui.graphics.Color

data class MorphologyColors(
    val tooSmall: Color,
    val ideal: Color,
    val notIdeal: Color,
) {
    /**
     * Exhaustive over the enum, so a new zone will not compile until it gets a color.
     */
    fun colorForZone(zone: MorphologySelectionZone): Color = when (zone) {
        MorphologySelectionZone.TOO_SMALL -> tooSmall
        MorphologySelectionZone.IDEAL -> ideal
        MorphologySelectionZone.NOT_IDEAL -> notIdeal
    }
}
