/*
 * Draws one clickable circle marker with a hover tooltip for a point on an HRV chart. The class
 * holds the colors, chart settings, waveform info and click callback, and Compose calls invoke
 * once per point. invoke picks the colors, builds a click handler that passes the converted x
 * index to the callback, and attaches a tooltip that shows on hover.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.theme.EcgAnalysisColors

internal class HrvPointMarker(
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
        // Only the point whose x equals firstRAbsoluteIndex is filled with the HRV line color.
        // Every other point is white at the same opacity, so it is set apart only by its outline.
        val symbolFillColor =
            if (point.x == firstRAbsoluteIndex) {
                analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
            } else {
                Color.White.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
            }
        val symbolOutlineColor =
            analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
        // The lambda is keyed on the point, the waveform info and the callback, so it is rebuilt
        // only when one of them changes.
        val onClick =
            remember(point, waveformsInfos, onRIndexClicked) {
                {
                    // The point's x is an original-signal index; the callback expects a down-sampled one.
                    val absoluteDownSampledIndex =
                        convertOriginalAbsoluteIndexToDownSampledIndex(
                            point.x,
                            waveformsInfos,
                        )

                    onRIndexClicked(absoluteDownSampledIndex)
                }
            }
        // hoverableElement is a member of HoverableElementAreaScope, so this modifier has to be
        // built inside with(scope).
        val modifier =
            with(scope) {
                Modifier
                    .clickable(onClick = onClick)
                    .hoverableElement {
                        HrvPointMarkerTooltip(point)
                    }
            }

        // The size is twice pointMarkerThickness, so the thickness acts as a radius: a thickness
        // of 3 gives a 6 dp circle.
        Symbol(
            modifier = modifier,
            shape = CircleShape,
            fillBrush = SolidColor(symbolFillColor),
            outlineBrush = SolidColor(symbolOutlineColor),
            size = (chartConfig.pointMarkerThickness.value * 2).dp,
        )
    }
}
