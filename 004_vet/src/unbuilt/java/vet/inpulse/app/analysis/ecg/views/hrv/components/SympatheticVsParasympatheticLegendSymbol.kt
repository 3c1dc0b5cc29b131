/*
 * Draws the legend symbol for one legend entry: a filled circle in the color at that entry's
 * index.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.legend.LegendScope

internal class SympatheticVsParasympatheticLegendSymbol(private val colors: List<Color>) {
    context(scope: LegendScope)
    @Composable
    operator fun invoke(it: Int) {
        // The index must lie within colors, or the list access throws.
        Symbol(shape = CircleShape, fillBrush = SolidColor(colors[it]))
    }
}
