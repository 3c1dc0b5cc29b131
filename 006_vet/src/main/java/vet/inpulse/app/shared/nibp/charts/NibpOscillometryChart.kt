/*
 * Draws the oscillometry chart for a non-invasive blood pressure reading. It plots the oscillation
 * waveform and its envelope, scaled to the same peak, on padded index/amplitude axes, then marks
 * the systolic, mean and diastolic sample indexes with vertical result bars. The graph's pixel
 * height is caught by onSizeChanged into remembered state and handed to resultBar, which draws
 * nothing until that height is known, so bars appear from the second composition on. Thumbnail and
 * picture-in-picture modes drop the axis labels. Thumbnails also draw each bar as a plain
 * two-point line without hover tooltip or value annotation.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.LinePlot2
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.toString
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.XYGraphScope
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.HoverSurface
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.NibpMeasurementSummary

@Composable
fun NibpOscillometryChart(
    data: OscillometryChartData,
    summary: NibpMeasurementSummary,
    isInPiPMode: Boolean,
    isThumbnail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Either series being empty shows only the centred message and returns, so everything below
    // works on non-empty lists.
    if (data.oscillometry.isEmpty() || data.envelope.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = stringResource(Res.string.no_charts_available),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        return
    }
    // Pads the x range by 5% of the last index on each side. For 200 samples, lastIndex 199 gives
    // 9 (truncated), so the axis spans -9..208. Below 20 samples the padding is 1, so a single
    // sample still gives the axis a non-empty range.
    val horizontalAxisOffset = (data.oscillometry.lastIndex * 0.05f).toInt().coerceAtLeast(1)

    // Past the early return the list is non-empty, so maxOrNull and minOrNull never return null
    // here and the 2f and -2f fallbacks are not used.
    val oscillMax = data.oscillometry.maxOrNull() ?: 2f
    val oscillMin = data.oscillometry.minOrNull() ?: -2f
    // Pads the y range by 5% of the signal span. For a max of 4 and a min of -2, this gives 0.3,
    // so the axis spans -2.3..4.3. A flat signal is padded by 1, as the axis needs a span.
    val verticalAxisOffset = ((oscillMax - oscillMin) * 0.05f).takeIf { it > 0f } ?: 1f

    val maxEnvelope = data.envelope.maxOrNull() ?: 2f
    // The x axis counts samples by index, and the envelope is plotted against the same indexes, so
    // the two series line up sample for sample.
    val xAxis = IntLinearAxisModel(
        -horizontalAxisOffset..(data.oscillometry.lastIndex + horizontalAxisOffset)
    )
    val yAxis = FloatLinearAxisModel(
        (oscillMin - verticalAxisOffset)..(oscillMax + verticalAxisOffset)
    )

    val oscillometryChartData = data.oscillometry.mapIndexed { i, it -> Point(i, it) }
    // Scale the envelope so its peak matches the oscillometry peak
    val normalizeFactor = oscillMax / maxEnvelope
    // For an oscillometry peak of 4 and an envelope peak of 8 the factor is 0.5, so an envelope
    // value of 6 is drawn at 3.
    val envelopeChartData = data.envelope.mapIndexed { i, it -> Point(i, it * normalizeFactor) }
    val colors = acquisitionColorsStyle.current
    val lineStrokeWidth = 1.dp
    // Holds the graph height in pixels, null until the first size callback; writing it recomposes
    // the graph so resultBar can size its symbols.
    val heightPx = remember { mutableStateOf<Int?>(null) }
    val axisStyle = rememberAxisStyle(
        color = colors.gridDiv
    )

    XYGraph(
        xAxisModel = xAxis,
        yAxisModel = yAxis,
        modifier = modifier.onSizeChanged { heightPx.value = it.height },
        xAxisStyle = axisStyle,
        xAxisLabels = { index ->
            if (!isThumbnail && !isInPiPMode) {
                // The tick index looks up data.deflation, and toString(0) prints it with no
                // decimals; padding ticks such as -9 fall outside that list and get an empty
                // label.
                NibpAxisLabel(
                    label = data.deflation.getOrNull(index)?.toString(0) ?: "",
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        },
        xAxisTitle = {},
        yAxisStyle = rememberAxisStyle(
            color = colors.gridDiv
        ),
        yAxisLabels = {},
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(colors.gridDiv),
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = LineStyle(
            brush = SolidColor(colors.gridDiv),
        ),
        verticalMinorGridLineStyle = null
    ) {
        // snap(0) draws each line at once, with no animation when new data arrives.
        LinePlot2(
            oscillometryChartData,
            lineStyle = LineStyle(
                brush = SolidColor(colors.nibpOsc),
                strokeWidth = lineStrokeWidth,
            ),
            animationSpec = snap(0)
        )
        LinePlot2(
            envelopeChartData,
            lineStyle = LineStyle(
                brush = SolidColor(colors.nibpEnvelope),
                strokeWidth = lineStrokeWidth,
            ),
            animationSpec = snap(0)
        )
        // All three bars share the same amplitude range, colours and height; only the index and
        // the pressure value differ.
        resultBar(
            isThumbnail, oscillMax, oscillMin, colors, lineStrokeWidth, heightPx,
            bpIndex = data.bloodPressureIndexes.systolic,
            pressure = summary.bloodPressures.systolic.value
        )

        resultBar(
            isThumbnail, oscillMax, oscillMin, colors, lineStrokeWidth, heightPx,
            bpIndex = data.bloodPressureIndexes.mean,
            pressure = summary.bloodPressures.mean.value
        )

        resultBar(
            isThumbnail, oscillMax, oscillMin, colors, lineStrokeWidth, heightPx,
            bpIndex = data.bloodPressureIndexes.diastolic,
            pressure = summary.bloodPressures.diastolic.value
        )
    }
}

/**
 * Draws one result bar: a vertical run of symbols at the given sample index from oscillMax
 * downward. Outside thumbnails it adds a hover tooltip with the pressure and an icon-and-number
 * label at the bar's base.
 */
@Composable
private fun XYGraphScope<Int, Float>.resultBar(
    isThumbnail: Boolean,
    oscillMax: Float,
    oscillMin: Float,
    colors: AcquisitionColors,
    lineStrokeWidth: Dp,
    heightPx: MutableState<Int?>,
    bpIndex: BloodPressureIndex,
    pressure: Int
) {
    // On the first composition the height is still null, so the bar is skipped until onSizeChanged
    // reports a size.
    val h = heightPx.value ?: return
    val symbolSize = 30.dp
    val resultLinePoints = if (!isThumbnail) {
        // One symbol per symbolSize of chart height, spread from top to bottom
        val symbolCount = with(LocalDensity.current) {
            // A 300dp tall chart gives 300 / 30 = 10 symbols; a chart under 30dp gives 0, the
            // range below is empty and no points are drawn.
            h.toDp() / symbolSize
        }.toInt()

        // With max 4, min -2 and 10 symbols the step is 0.6, giving points at 4, 3.4 and so on
        // down to -1.4, so the lowest symbol stays one step above oscillMin.
        val symbolStep = (oscillMax - oscillMin) / symbolCount
        (0..<symbolCount).map {
            Point(bpIndex.value, oscillMax - symbolStep * it)
        }
    } else {
        // A thumbnail line runs straight from the lowest to the highest signal value at this
        // index.
        listOf(Point(bpIndex.value, oscillMin), Point(bpIndex.value, oscillMax))
    }
    LinePlot2(
        data = resultLinePoints,
        lineStyle = (LineStyle(
            brush = SolidColor(colors.nibp),
            strokeWidth = lineStrokeWidth * 2,
        )),
        symbol = {
            val modifier = if (!isThumbnail) Modifier.hoverableElement {
                HoverSurface(backgroundColor = MaterialTheme.colorScheme.surfaceContainer) {
                    Text(text = "$pressure mmHg")
                }
            } else Modifier
            Symbol(
                modifier = modifier,
                size = symbolSize,
            )
        },
        animationSpec = snap(0)
    )
    // A when used as a value must cover every case, so each index kind here gets an icon: systolic
    // points down, diastolic points up, and mean uses a smaller 16dp cross.
    val (resultIcon, resultMod) = when (bpIndex) {
        is BloodPressureIndex.Systolic -> Pair<ImageVector, Modifier>(Icons.Default.ArrowDropDown, Modifier)
        is BloodPressureIndex.Diastolic -> Pair<ImageVector, Modifier>(Icons.Default.ArrowDropUp, Modifier)
        is BloodPressureIndex.Mean -> Pair<ImageVector, Modifier>(Icons.Default.Close, Modifier.size(16.dp))
    }
    if (!isThumbnail) {
        // The label is anchored by its bottom centre to the bar's base point at oscillMin, next to
        // the x axis tick labels.
        XYAnnotation(
            Point(bpIndex.value, oscillMin),
            AnchorPoint.BottomCenter
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    tint = colors.nibp,
                    imageVector = resultIcon,
                    modifier = resultMod,
                    contentDescription = null
                )

                Text(
                    text = pressure.toString(),
                    color = colors.nibp,
                    fontSize = MaterialTheme.typography.titleLarge.fontSize,
                )
            }
        }
    }
}
