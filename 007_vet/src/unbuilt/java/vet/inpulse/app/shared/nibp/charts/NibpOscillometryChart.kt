/*
 * Draws a blood-pressure oscillometry chart: the oscillometry trace and a rescaled envelope on one
 * XY graph, plus vertical bars at the systolic, mean and diastolic sample indexes.
 * NibpOscillometryChart checks for empty input, derives padded axis ranges, scales the envelope,
 * then calls resultBar once per index inside the graph scope. The graph's pixel height is shared
 * through a MutableState written by onSizeChanged. resultBar draws nothing while that height is
 * still null, so the bars show up only after the graph has reported a size. Thumbnails get plain
 * two-point bars with no hover text or value label.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available
import zalnenex.app.generated.resources.window_sample_nibp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.LinePlot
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
import vet.inpulse.app.shared.views.HoverSurface
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import org.jetbrains.compose.resources.stringResource

@Composable
fun NibpOscillometryChart(
    data: OscillometryChartData,
    summary: NibpMeasurementSummary,
    isInPiPMode: Boolean,
    isThumbnail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both series must be non-empty; otherwise a centered message replaces the whole graph and
    // nothing below runs.
    if (data.oscillometry.isEmpty() || data.envelope.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = stringResource(Res.string.no_charts_available),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    // Pads the x axis by 5% of the sample count on each side, and by at least 1. Example: 200
    // samples give lastIndex 199 and an offset of 9, so the axis spans -9..208.
    val xOffset = (data.oscillometry.lastIndex * .05f).toInt().coerceAtLeast(1)
    // The min and max set the y range, the top and bottom of each result bar, and the envelope
    // scaling below.
    val maxOscillometry = data.oscillometry.maxOrNull() ?: 2f
    val minOscillometry = data.oscillometry.minOrNull() ?: -2f
    // Adds 5% vertical headroom above the max and below the min. If every sample is equal, the
    // offset is 1, so the axis range does not collapse to a single value.
    val yOffset = ((maxOscillometry - minOscillometry) * .05f).takeIf { it > 0f } ?: 1f

    // X values are sample indexes, so the axis runs over the padded index range rather than over
    // time or pressure.
    val xAxis = IntLinearAxisModel(
        (-xOffset)..(data.oscillometry.lastIndex + xOffset),
    )

    val yAxis = FloatLinearAxisModel(
        (minOscillometry - yOffset)..(maxOscillometry + yOffset),
    )

    // Each sample is plotted at its own index, which is the same x scale the bars use through
    // BloodPressureIndex.index.
    val oscillometryChartData = data.oscillometry.mapIndexed { index, value -> Point(index, value) }

    // Scales the envelope so its peak lands on the oscillometry peak. Example: oscillometry max 4
    // and envelope max 8 give a factor of 0.5, so the envelope peak is drawn at 4.
    val normalizeFactor = maxOscillometry / (data.envelope.maxOrNull() ?: 2f)
    val envelopeChartData =
        data.envelope.mapIndexed { index, value -> Point(index, value * normalizeFactor) }

    val acquisitionColors = acquisitionColorsStyle.current
    val lineStrokeWidth = 1.dp

    // Holds the graph height in pixels. It is null until the first size change and is read by
    // every resultBar call.
    val height = remember { mutableStateOf<Int?>(null) }

    // Writing height from onSizeChanged makes the bars recompose with the measured size.
    XYGraph(
        xAxisModel = xAxis,
        yAxisModel = yAxis,
        xAxisStyle = rememberAxisStyle(
            color = acquisitionColors.gridDiv,
        ),
        yAxisStyle = rememberAxisStyle(
            color = acquisitionColors.gridDiv,
        ),
        xAxisLabels = {
            if (!isThumbnail && !isInPiPMode) {
                // Maps a tick's sample index to the deflation value at that index, formatted with
                // no decimals. Ticks in the padded area, such as negative indexes, have no entry
                // and get an empty label.
                val label = data.deflation.getOrNull(it)?.toString(0) ?: ""
                NibpAxisLabel(label, Modifier.padding(top = 2.dp))
            }
        },
        xAxisTitle = {
            Text(stringResource(Res.string.window_sample_nibp))
        },
        yAxisLabels = {},
        horizontalMajorGridLineStyle = LineStyle(SolidColor(acquisitionColors.gridDiv)),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = LineStyle(SolidColor(acquisitionColors.gridDiv)),
        verticalMinorGridLineStyle = null,
        modifier = modifier.onSizeChanged { height.value = it.height },
    ) {

        // A snap animation spec draws the lines straight away instead of animating between states.
        LinePlot(
            oscillometryChartData,
            lineStyle = LineStyle(SolidColor(acquisitionColors.nibpOsc), lineStrokeWidth),
            animationSpec = snap(),
        )

        LinePlot(
            data = envelopeChartData,
            lineStyle = LineStyle(SolidColor(acquisitionColors.nibpEnvelope), lineStrokeWidth),
            animationSpec = snap(),
        )

        // Annotations
        resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            acquisitionColors,
            lineStrokeWidth,
            height,
            bpIndex = BloodPressureIndex.Systolic(data.bloodPressureIndexes.systolic),
            pressure = summary.bloodPressures.systolic,
        )

        resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            acquisitionColors,
            lineStrokeWidth,
            height,
            bpIndex = BloodPressureIndex.Mean(data.bloodPressureIndexes.mean),
            pressure = summary.bloodPressures.mean,
        )

        resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            acquisitionColors,
            lineStrokeWidth,
            height,
            bpIndex = BloodPressureIndex.Diastolic(data.bloodPressureIndexes.diastolic),
            pressure = summary.bloodPressures.diastolic,
        )
    }
}

@Composable
private fun XYGraphScope<Int, Float>.resultBar(
    isThumbnail: Boolean,
    maxOscillometry: Float,
    minOscillometry: Float,
    acquisitionColors: AcquisitionColors,
    lineStrokeWidth: Dp,
    height: MutableState<Int?>,
    bpIndex: BloodPressureIndex,
    pressure: Int,
) {
    // Without a measured height the number of symbols cannot be computed, so no bar is drawn yet.
    val chartChart = height.value ?: return

    val symbolSize = 30.dp

    val index = bpIndex.index

    val barData = if (!isThumbnail) {
        // The bar is a column of symbols spaced 30 dp apart, one per 30 dp of graph height.
        // Example: 300 dp gives 10 symbols and yStrip = (max - min) / 10, so the points run from
        // max down to min + yStrip. A graph shorter than 30 dp gives 0 symbols and an empty list.
        val numSymbols = (LocalDensity.current.toDp(chartChart) / symbolSize).toInt()
        val yStrip = (maxOscillometry - minOscillometry) / numSymbols
        List(numSymbols) { p -> Point(index, maxOscillometry - (yStrip * p)) }
    } else {
        // A thumbnail bar is a single line from min to max with no hover points.
        listOf(Point(index, minOscillometry), Point(index, maxOscillometry))
    }

    // The bar line is twice as thick as the data lines. In full mode each symbol carries a hover
    // surface with the pressure, so hovering anywhere along the bar shows the value.
    LinePlot(
        barData,
        lineStyle = LineStyle(SolidColor(acquisitionColors.nibp), lineStrokeWidth * 2),
        symbol = { if (!isThumbnail) { Symbol(Modifier.hoverableElement { HoverSurface(color = MaterialTheme.colorScheme.surfaceContainer) { Text("$pressure mmHg") } }, size = symbolSize)} else Symbol(Modifier, size = symbolSize) },
        animationSpec = snap(),
    )

    // Chooses the marker for the label: a downward arrow for systolic, a 16 dp cross for mean and
    // an upward arrow for diastolic.
    val (resultIcon, resultIconModifier) = when (bpIndex) {
        is BloodPressureIndex.Systolic -> Pair(Icons.Default.ArrowDropDown, Modifier)
        is BloodPressureIndex.Mean -> Pair(Icons.Default.Close, Modifier.size(16.dp))
        is BloodPressureIndex.Diastolic -> Pair(Icons.Default.ArrowDropUp, Modifier)
    }

    // Returns after the bar is drawn, so thumbnails skip only the icon-and-value label.
    if (isThumbnail) return

    // BottomCenter anchoring places the label's bottom edge at the bar's lowest point (the
    // oscillometry minimum), centered on the bar's index.
    XYAnnotation(Point(index, minOscillometry), AnchorPoint.BottomCenter) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(resultIcon, null, resultIconModifier, acquisitionColors.nibp)
            Text(
                pressure.toString(),
                color = acquisitionColors.nibp,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
            )
        }
    }
}
