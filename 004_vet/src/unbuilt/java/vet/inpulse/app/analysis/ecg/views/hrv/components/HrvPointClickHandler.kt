/*
 * Draws one clickable, hoverable circle marker for a point on the HRV chart and reports clicks.
 * The point's x is an original absolute sample index. A click converts it to a downsampled index
 * using the waveform info before passing it to the callback. Hovering shows an HrvPointMarkerLabel
 * for the point. Marker size is twice the configured thickness, so that value acts as a radius.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point

import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.theme.EcgAnalysisColors

class HrvPointClickHandler(
    private val firstRAbsoluteIndex: Int,
    private val analysisColors: EcgAnalysisColors,
    private val chartConfig: ChartSettingsData,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val onRIndexClicked: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: HoverableElementAreaScope,
        point: Point<Int, Int>,
    ) {
        // Only the point whose x equals firstRAbsoluteIndex gets the line color as fill. Every
        // other point is filled white, at the same configured opacity.
        val symbolFillColor = when (point.x == firstRAbsoluteIndex) {
            true ->
                analysisColors.hrvLine
                    .copy(alpha = chartConfig.pointMarkerColorOpacity.value)
            else ->
                Color.White
                    .copy(alpha = chartConfig.pointMarkerColorOpacity.value)
        }
        val symbolOutlineColor = analysisColors.hrvLine
            .copy(alpha = chartConfig.pointMarkerColorOpacity.value)

        // The hoverableElement extension is only reachable inside HoverableElementAreaScope, so
        // the modifier is built within that scope.
        val markerModifier = with(scope) {
            Modifier.clickable {
                // The callback expects a downsampled index, while the chart's x holds the original
                // absolute index.
                val absoluteDownSampledIndex = point.x
                    .convertOriginalAbsoluteIndexToDownSampledIndex(
                        waveformsInfos = waveformsInfos
                    )
                onRIndexClicked(absoluteDownSampledIndex)
            }.hoverableElement { HrvPointMarkerLabel(point) }
        }

        // Draw a circle symbol as a marker
        Symbol(
            modifier = markerModifier,
            shape = CircleShape,
            size = (chartConfig.pointMarkerThickness.value * 2).dp,
            fillBrush = SolidColor(symbolFillColor),
            outlineBrush = SolidColor(symbolOutlineColor),
        )
    }
}
