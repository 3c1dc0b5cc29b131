package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.export_hrv_data
import zalnenex.app.generated.resources.exporting_hrv_data
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.theme.EcgAnalysisColors
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.utils.toBpm
import kotlin.math.roundToInt

@Composable
fun RowScope.ExportDataTooltip(
    iconSize: Dp,
) {
    val contentDescription = stringResource(Res.string.export_hrv_data)
    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        ExportDataTooltipContent(
            contentDescription = contentDescription,
            iconSize = iconSize
        )
    }
}

@Composable
fun RowScope.ExportingDataTooltip(
    iconSize: Dp,
) {
    val contentDescription = stringResource(Res.string.exporting_hrv_data)
    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        ExportingDataTooltipContent(iconSize)
    }
}

private fun formatTimeAt(
    waveformsInfos: AnalysisWaveformsInfos,
    showMilliseconds: State<Boolean>,
    absoluteIndex: Int,
): String {
    // The duration is computed with the chart sampling frequency, so the original index must first
    // be mapped to the downsampled scale.
    val absoluteDownSampledIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
        absoluteIndex,
        waveformsInfos,
    )
    return sampleIndexToDuration(absoluteDownSampledIndex, waveformsInfos.chartSamplingFrequency)
        .toHoursMinutesSecondsString(showMilliseconds.shouldShowMilliseconds())
}


// Returns [index] as a plain label string.
private fun indexLabel(index: Int): String {
    return index.toString()
}

private fun onViewSizeChanged(
    density: Density,
    viewSize: MutableState<SizeAndDensity>,
    size: IntSize,
) {
    // Density is stored with the pixel size so later conversions use the density at measurement
    // time.
    viewSize.setViewSize(
        SizeAndDensity(
            width = size.width,
            height = size.height,
            density = density,
        )
    )
}


@Composable
private fun HoverableElementAreaScope.rPointSymbol(
    firstRAbsoluteIndex: Int,
    analysisColors: EcgAnalysisColors,
    chartConfig: ChartSettingsData,
    waveformsInfos: AnalysisWaveformsInfos,
    onRIndexClicked: (Int) -> Unit,
    point: Point<Int, Float>,
) {
    // Only the point at the first R index is filled with the line colour; the rest are white. Both
    // use the same marker opacity.
    val symbolFillColor = when (point.x.toInt() == firstRAbsoluteIndex) {
        true -> analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
        false -> Color.White.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    }
    val symbolOutlineColor =
        analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    // The symbol diameter is twice the marker thickness, e.g. a thickness of 4 gives 8.dp.
    Symbol(
        modifier = Modifier.clickable(onClick = remember(
            point,
            waveformsInfos,
            onRIndexClicked,
        ) {
            {
                // The callback receives the downsampled index, not the raw point x, so the caller
                // can use it directly with the chart's sample positions.
                val absoluteDownSampledIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(
                        point.x.toInt(),
                        waveformsInfos,
                    )
                onRIndexClicked(absoluteDownSampledIndex)
            }
        }),
        shape = CircleShape,
        fillBrush = SolidColor(symbolFillColor),
        outlineBrush = SolidColor(symbolOutlineColor),
        size = (chartConfig.pointMarkerThickness.value * 2).dp
    )
}

private fun DrawScope.drawSelectionRange(
    selectionStart: MutableState<Float>,
    selectionEnd: MutableState<Float>,
) {
    // Without a selection end, nothing is drawn.
    val endValue = selectionEnd.selectionEndValue() ?: return

    // Clipping to the draw area keeps a selection that extends past the chart edges from painting
    // outside it.
    clipRect {
        // The rectangle spans the full chart height, and its width is the end minus the start
        // offset.
        drawRect(
            color = Color.Blue.copy(alpha = 0.3f),
            topLeft = Offset(
                selectionStart.selectionStartValue(),
                0f
            ),
            size = Size(
                endValue - selectionStart.selectionStartValue(),
                size.height
            )
        )
    }
}

@Composable
private fun tooltipText(
    tooltipPoint: HrvPoint,
) {
    // Both numbers come from the same RR interval, so the bpm and ms shown always describe the
    // same beat.
    val bpm = tooltipPoint.lastRRinMs.toBpm().roundToInt()
    val rrMs = tooltipPoint.lastRRinMs.roundToInt()
    Text(
        text = "$bpm bpm ($rrMs ms)",
        color = Color.Black,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Notifies the max HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new max HR
 */
private fun notifyMaxHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    // The callback gets only the value, so it cannot tell from the call which rate changed.
    onHeartRatesChanged(newBpm)
}

/**
 * Notifies the mean HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new mean HR
 */
private fun notifyMeanHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    onHeartRatesChanged(newBpm)
}

/**
 * Notifies the min HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new min HR
 */
private fun notifyMinHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    onHeartRatesChanged(newBpm)
}
