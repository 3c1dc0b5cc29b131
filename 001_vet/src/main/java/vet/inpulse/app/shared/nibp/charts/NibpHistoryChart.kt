/*
 * Plots a history of non-invasive blood pressure summaries on a koalaplot XYGraph, with
 * measurement time in epoch milliseconds on the x axis and pressure on the y axis.
 * NibpHistoryChart derives both axis ranges from the list, padding and rounding them outward. For
 * each summary it draws a dashed vertical segment from diastolic to systolic, with the three
 * marker shapes declared here at the systolic, mean and diastolic values. The measured graph size
 * decides an expanded flag that enlarges the markers and tightens the dash pattern. Hovering any
 * marker shows the popup built by getNibpHoverInfo for that summary.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake

import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import io.github.koalaplot.core.line.LinePlot2
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import io.github.koalaplot.core.xygraph.rememberIntLinearAxisModel

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import org.jetbrains.compose.resources.painterResource

import vet.inpulse.anestheticReportChartBuilder.KoalaTimeAxisModel
import vet.inpulse.app.shared.utils.ceil
import vet.inpulse.app.shared.utils.floor
import vet.inpulse.app.shared.utils.min
import vet.inpulse.app.shared.views.HoverSurface
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.utils.printAsResult
import vet.inpulse.math.length
import vet.inpulse.shared.utils.formatAsTime

/**
 * Downward-pointing triangle: the top edge spans the full width and the apex sits at the bottom
 * center, so the point aims down from the systolic value.
 */
val nibpHistorySystolicShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width / 2, size.height)
            lineTo(0f, 0f)
        }
        return Outline.Generic(path)
    }
}

/**
 * Two crossed bars forming an X, each a parallelogram running corner to corner; the second moveTo
 * starts a separate contour so the bars are not joined by a stray edge.
 */
val nibpHistoryMeanShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            // Bar thickness as a fraction of each side; for a 20 by 20 px marker, thicknessX and
            // thicknessY are both 3 px.
            val thickness = 0.15f
            val thicknessX = size.width * thickness
            val thicknessY = size.height * thickness
            moveTo(thicknessX, 0f)
            lineTo(size.width, size.height - thicknessY)
            lineTo(size.width - thicknessX, size.height)
            lineTo(0f, thicknessY)
            lineTo(thicknessX, 0f)
            moveTo(0f, size.height - thicknessY)
            lineTo(size.width - thicknessX, 0f)
            lineTo(size.width, thicknessY)
            lineTo(thicknessX, size.height)
            lineTo(0f, size.height - thicknessY)
        }
        return Outline.Generic(path)
    }
}

/**
 * Mirror of the systolic triangle: the base lies along the bottom and the apex at the top center,
 * pointing up from the diastolic value.
 */
val nibpHistoryDiastolicShape = object : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            moveTo(0f, size.height)
            lineTo(size.width, size.height)
            lineTo(size.width / 2, 0f)
            lineTo(0f, size.height)
        }
        return Outline.Generic(path)
    }
}

@Composable
fun NibpHistoryChart(
    nibpList: Collection<NibpMeasurementSummary>,
    isInPiPMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // X range as epoch milliseconds: the earliest and latest measurement times are padded by 3
    // minutes on each side, then rounded down and up with the utils floor and ceil on a 5 minute
    // step. An empty list uses the current clock for both ends, giving a short window around now.
    // It recomputes only when a different nibpList instance is passed.
    val rangeX by remember(nibpList) {
        derivedStateOf {
            val nibpTimeSequence = nibpList.map { it.measurementTime }
            (nibpTimeSequence.minOrNull()?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now())
                .let { (it - 3.minutes).floor(5.minutes).toEpochMilliseconds() }..
                    (nibpTimeSequence.maxOrNull()?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now())
                        .let { (it + 3.minutes).ceil(5.minutes).toEpochMilliseconds() }
        }
    }
    val xAxis by remember(rangeX) {
        derivedStateOf {
            // Major tick step widens with the span: a 25 minute range gets 5 minute ticks, a 40
            // minute range gets 10 minute ticks.
            val rangeDuration = (rangeX.last - rangeX.first).milliseconds
            KoalaTimeAxisModel(
                range = rangeX,
                majorStep = if (rangeDuration > 30.minutes) 10.minutes else 5.minutes
            )
        }
    }
    // Y range pads the lowest diastolic and the highest systolic by 3 and rounds outward to
    // multiples of 10. For example, diastolic 62 and systolic 118 give 59 to 121, which become
    // 50..130. An empty list falls back to 30..80.
    val rangeY by remember(nibpList) {
        derivedStateOf {
            if (nibpList.isNotEmpty()) {
                (nibpList.minOf { it.bloodPressures.diastolic.value } - 3).floorToLowerNearestValue(10)..
                        (nibpList.maxOf { it.bloodPressures.systolic.value } + 3).ceilToUpperNearestValue(10)
            } else {
                30..80
            }
        }
    }

    // Null until the graph's onSizeChanged first reports a size, which keeps isExpanded false on
    // the first frame.
    var graphSize by remember {
        mutableStateOf<IntSize?>(null)
    }
    val density = LocalDensity.current
    // The calculation is cached per density; the derived state wraps it on every composition.
    val isExpanded by derivedStateOf(
        remember(density) {
            {
                // Expanded only when the value of min() on the measured size, converted to dp,
                // exceeds 120 dp. Because graphSize is snapshot state read here, each new size
                // re-evaluates the flag.
                graphSize?.min()?.let { with(density) { it.toDp()} }?.let { it > 120.dp } ?: false
            }
        }
    )
    // The temperature color draws the lines, the markers and the hover text; gridDiv colors the
    // axes and the major grid lines.
    val acquisitionColors = acquisitionColorsStyle.current

    BoxWithConstraints {
        // A box at least 130 dp tall asks for a major tick every 10 units, a shorter one every 20,
        // capped at rangeY.length().
        val yAxis = rememberIntLinearAxisModel(
            range = rangeY,
            minimumMajorTickIncrement = (if (maxHeight >= 130.dp) 10 else 20).coerceAtMost(rangeY.length()),
            minimumMajorTickSpacing = 200.dp
        )
        // The size reported here feeds graphSize and therefore isExpanded. Axis labels use bold
        // bodySmall in picture-in-picture mode and normal weight at 1.5 times the bodySmall size
        // otherwise, and minor grid lines are turned off.
        XYGraph(
            modifier = modifier
                .onSizeChanged { graphSize = it},
            xAxisModel = xAxis,
            yAxisModel = yAxis,
            xAxisStyle = rememberAxisStyle(
                color = acquisitionColors.gridDiv
            ),
            xAxisLabels = {
                Text(
                    text = it.formatAsTime(),
                    fontWeight = if (isInPiPMode) FontWeight.Bold else FontWeight.Normal,
                    style = if (isInPiPMode) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodySmall.copy(
                        fontSize = MaterialTheme.typography.bodySmall.fontSize.times(1.5f)
                    )
                )
            },
            xAxisTitle = {},
            yAxisStyle = rememberAxisStyle(
                color = acquisitionColors.gridDiv
            ),
            yAxisLabels = {
                Text(
                    text = it.toString(),
                    fontWeight = if (isInPiPMode) FontWeight.Bold else FontWeight.Normal,
                    style = if (isInPiPMode) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodySmall.copy(
                        fontSize = MaterialTheme.typography.bodySmall.fontSize.times(1.5f)
                    )
                )
            },
            yAxisTitle = {},
            horizontalMajorGridLineStyle = LineStyle(SolidColor(acquisitionColors.gridDiv)),
            horizontalMinorGridLineStyle = null,
            verticalMajorGridLineStyle = LineStyle(SolidColor(acquisitionColors.gridDiv)),
            verticalMinorGridLineStyle = null,
        ) {
            // Each summary is drawn as a dashed vertical line from diastolic to systolic, with the
            // systolic, mean and diastolic markers on it; hovering a marker shows the summary.
            val lineStyle = LineStyle(
                brush = SolidColor(acquisitionColors.temperature),
                strokeWidth = 2.dp,
                pathEffect = if (isExpanded) PathEffect.dashPathEffect(floatArrayOf(10f, 5f))
                else PathEffect.dashPathEffect(floatArrayOf(15f, 50f), 7.5f),
            )
            // Each summary gets its own LinePlot2 series, so no line ever joins one measurement to
            // the next.
            nibpList.forEach { summary ->
                val time = summary.measurementTime
                val pressures = summary.bloodPressures
                // Both points share the same x, so the plot is a vertical segment; snap(0) makes
                // it appear with no animation.
                LinePlot2(
                    data = listOf(
                        Point(time, pressures.diastolic.value),
                        Point(time, pressures.systolic.value),
                    ),
                    lineStyle = lineStyle,
                    animationSpec = snap(0),
                )
                // Built once per summary and shared by its three markers, so hovering any of them
                // shows the same popup.
                val hoverModifier = Modifier.hoverableElement { getNibpHoverInfo(summary) }
                // The pairs keep the triangle pointing down at systolic, the X at mean and the
                // triangle pointing up at diastolic.
                listOf(
                    pressures.systolic.value to nibpHistorySystolicShape,
                    pressures.mean.value to nibpHistoryMeanShape,
                    pressures.diastolic.value to nibpHistoryDiastolicShape,
                ).forEach { (value, shape) ->
                    XYAnnotation(Point(time, value), AnchorPoint.Center) {
                        // Centered on the point by AnchorPoint.Center; the background is painted
                        // in the marker shape, 12 dp when expanded and 8 dp otherwise.
                        Box(
                            modifier = hoverModifier
                                .size(if (isExpanded) 12.dp else 8.dp)
                                .background(acquisitionColors.temperature, shape)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Rounds up to a multiple of value: 121 with 10 gives 12.1, then 13, then 130; an exact multiple
 * such as 120 stays 120.
 */
private fun Int.ceilToUpperNearestValue(value: Int): Int = (ceil(toDouble() / value) * value).toInt()

/**
 * Rounds down to a multiple of value, including below zero: 59 gives 50, and -3 gives -0.3, which
 * floors to -1 and yields -10.
 */
private fun Int.floorToLowerNearestValue(value: Int): Int = (floor(toDouble() / value) * value).toInt()

/**
 * Hover popup with two rows, the measurement time and the blood pressures, both bold bodySmall in
 * the temperature color; the icons carry no content description.
 */
@Composable
internal fun getNibpHoverInfo(nibp: NibpMeasurementSummary) {
    HoverSurface(
        backgroundColor = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Outlined.Timer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = acquisitionColorsStyle.current.temperature
                )
                Text(
                    text = nibp.measurementTime.formatAsTime(),
                    color = acquisitionColorsStyle.current.temperature,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(Res.drawable.earthquake),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = acquisitionColorsStyle.current.temperature
                )
                Text(
                    text = "${nibp.bloodPressures.printAsResult()} mmHg",
                    color = acquisitionColorsStyle.current.temperature,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
