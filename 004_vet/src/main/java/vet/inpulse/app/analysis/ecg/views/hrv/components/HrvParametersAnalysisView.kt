/*
 * Builds the parameters page of the HRV analysis from Compose and Koala Plot pieces. The public
 * composable only arranges a header and two rows of elevated cards. It weights the parameter list
 * against the histogram 1:2 and the Lorenz plot against the balance pie 1:1. Each card is filled
 * by a private composable that turns its input into chart data, remembered against that input so
 * it is rebuilt only when the input instance changes. The caller owns all the data and receives
 * back-navigation, histogram settings and screenshot requests as callbacks; the page keeps no
 * state beyond its scroll position.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.bar.DefaultVerticalBar
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowDFAValues
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowResults
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.theme.EcgAnalysisColors
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvParameters
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.cancel_icon_description
import zalnenex.app.generated.resources.heart_rate_variability
import zalnenex.app.generated.resources.histogram_preferences
import zalnenex.app.generated.resources.histogram_text
import zalnenex.app.generated.resources.hrv_text
import zalnenex.app.generated.resources.lorenz
import zalnenex.app.generated.resources.methods_in_domain_time
import zalnenex.app.generated.resources.nonlinear_methods
import zalnenex.app.generated.resources.parameters_text
import zalnenex.app.generated.resources.parasympathetic_text
import zalnenex.app.generated.resources.rr_interval_msec
import zalnenex.app.generated.resources.sympathetic_text
import zalnenex.app.generated.resources.sympathetic_vs_parasympathetic
import kotlin.math.roundToInt

/** Smallest RR count for which DFA α1 is computed (largest scale of the α1 window). */
private const val ALPHA1_DFA_MIN_DATA_SIZE = 15

/** Smallest RR count for which DFA α2 is computed (largest scale of the α2 window). */
private const val ALPHA2_DFA_MIN_DATA_SIZE = 64

/**
 * This is the number of decimals passed to both formatters in the list, so plain parameters and
 * DFA values are shown at the same precision.
 */
private const val PARAMETERS_PRECISION = 2

/**
 * Parameters page of the HRV analysis: the time-domain and nonlinear HRV parameters, the
 * RR-interval histogram, the Lorenz (Poincaré) plot and the sympathetic versus parasympathetic
 * balance of the selected [analysisInterval].
 *
 * [rrList] holds the RR intervals in milliseconds, one list per waveform; Lorenz points never pair
 * the last interval of one waveform with the first of the next. [parameters] is null while they
 * are not calculated (or there are too few intervals) and every value then shows a dash.
 */
@Composable
fun HrvParametersAnalysisView(
    modifier: Modifier = Modifier,
    analysisInterval: EcgHrvAnalysisInterval?,
    rrList: List<List<Float>>,
    histogram: HistogramData,
    chartConfig: ChartSettingsData,
    parameters: HrvParameters?,
    onBackToDataRequest: () -> Unit,
    onHistogramSettingsRequest: () -> Unit,
    onAttachScreenshotToReport: () -> Unit,
) {
    // The colour set is read once here and passed down to every chart as a parameter.
    val analysisColors = ecgAnalysisColorsStyle.current
    // fillMaxSize precedes verticalScroll, so the column fills the screen while its content is
    // measured with unbounded height. That is why each chart below gets a fixed 320 dp height
    // instead of a fill.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HrvParametersHeader(
            analysisInterval = analysisInterval,
            onBackToDataRequest = onBackToDataRequest,
            onHistogramSettingsRequest = onHistogramSettingsRequest,
            onAttachScreenshotToReport = onAttachScreenshotToReport,
        )
        // In the first row, the parameter list and histogram share the width 1:2 with 8 dp between
        // them. The Row has no height of its own, so each card is as tall as its content.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HrvCard(modifier = Modifier.weight(1f)) {
                SectionCardTitleView(title = stringResource(Res.string.parameters_text))
                // parameters is passed through as nullable; each row formats its own value and
                // shows a dash when it is missing.
                HrvParametersList(parameters)
            }
            HrvCard(modifier = Modifier.weight(2f)) {
                SectionCardTitleView(title = stringResource(Res.string.histogram_text))
                HrvHistogramChart(
                    modifier = Modifier.fillMaxWidth().height(320.dp).padding(8.dp),
                    histogram = histogram,
                    analysisColors = analysisColors,
                    chartConfig = chartConfig,
                )
            }
        }
        // In the second row, the Lorenz plot and the balance pie get equal widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HrvCard(modifier = Modifier.weight(1f)) {
                SectionCardTitleView(title = stringResource(Res.string.lorenz))
                LorenzChart(
                    modifier = Modifier.fillMaxWidth().height(320.dp).padding(8.dp),
                    rrList = rrList,
                    analysisColors = analysisColors,
                    chartConfig = chartConfig,
                )
            }
            HrvCard(modifier = Modifier.weight(1f)) {
                SectionCardTitleView(title = stringResource(Res.string.sympathetic_vs_parasympathetic))
                // Only the sympathetic share is passed; the chart derives the parasympathetic
                // value as its complement.
                SympatheticVsParasympatheticChart(
                    modifier = Modifier.fillMaxWidth().height(320.dp).padding(8.dp),
                    sympatheticPercentage = parameters?.sympatheticPercentage,
                    analysisColors = analysisColors,
                )
            }
        }
    }
}

/**
 * The title keeps its own width and the interval slot takes weight(1f), so the two action buttons
 * stay at the right end even when no interval is shown.
 */
@Composable
private fun HrvParametersHeader(
    analysisInterval: EcgHrvAnalysisInterval?,
    onBackToDataRequest: () -> Unit,
    onHistogramSettingsRequest: () -> Unit,
    onAttachScreenshotToReport: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow is an AutoMirrored icon, so it flips in right-to-left layouts.
        IconButton(onClick = onBackToDataRequest) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(Res.string.cancel_icon_description),
            )
        }
        Text(
            text = stringResource(Res.string.heart_rate_variability) + " (${stringResource(Res.string.hrv_text)})",
            style = MaterialTheme.typography.titleMedium,
        )
        // No interval is shown while none is selected, so the slot collapses instead of showing
        // an empty bracket pair.
        AnimatedContent(
            targetState = analysisInterval?.takeIf { it.startTime.isNotEmpty() || it.endTime.isNotEmpty() },
            modifier = Modifier.weight(1f),
        ) { interval ->
            if (interval != null) {
                // startTime and endTime are shown as given. An interval with only one of them set
                // is still shown, with the other side empty.
                Text(
                    text = "[${interval.startTime} - ${interval.endTime}]",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Both end buttons only forward the click; the caller handles the settings and the
        // screenshot.
        IconButton(onClick = onHistogramSettingsRequest) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = stringResource(Res.string.histogram_preferences),
            )
        }
        IconButton(onClick = onAttachScreenshotToReport) {
            Icon(
                imageVector = Icons.Default.PostAdd,
                contentDescription = stringResource(Res.string.attach_to_report),
            )
        }
    }
}

@Composable
private fun HrvCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The surface colour replaces the elevated card's default container colour, so every card
    // matches the page while keeping a 4 dp shadow. Content is laid out in the card's ColumnScope.
    ElevatedCard(
        modifier = modifier,
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp),
        colors = CardDefaults.elevatedCardColors().copy(containerColor = MaterialTheme.colorScheme.surface),
        content = content,
    )
}

@Composable
private fun HrvParametersList(parameters: HrvParameters?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ParametersGroupTitle(stringResource(Res.string.methods_in_domain_time))
        ParameterRow("SDNN (ms)", parameters?.sdnnInMs)
        ParameterRow("Mean RR (ms)", parameters?.meanInMs)
        ParameterRow("RMSSD (ms)", parameters?.rmssdInMs)
        // This 4 dp spacer adds to the column's 6 dp spacing on each side, separating the two
        // groups by 16 dp in total.
        Spacer(Modifier.height(4.dp))
        ParametersGroupTitle(stringResource(Res.string.nonlinear_methods))
        ParameterRow("ApEn", parameters?.apEn)
        ParameterRow("CVI", parameters?.cvi)
        ParameterRow("CSI", parameters?.csi)
        // DFA results go to their own card instead of ParameterRow, together with the minimum data
        // size for their exponent and the shared precision.
        ParameterLabelRow("DFA α1") {
            ElevatedCardToShowDFAValues(
                dfaResult = parameters?.alpha1Dfa,
                minDataSize = ALPHA1_DFA_MIN_DATA_SIZE,
                precision = PARAMETERS_PRECISION,
            )
        }
        ParameterLabelRow("DFA α2") {
            ElevatedCardToShowDFAValues(
                dfaResult = parameters?.alpha2Dfa,
                minDataSize = ALPHA2_DFA_MIN_DATA_SIZE,
                precision = PARAMETERS_PRECISION,
            )
        }
    }
}

@Composable
private fun ParametersGroupTitle(title: String) {
    Text(
        text = title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Formats the value with PARAMETERS_PRECISION decimals inside a result card; a null value gives
 * the dash.
 */
@Composable
private fun ParameterRow(label: String, value: Float?) {
    ParameterLabelRow(label) {
        ElevatedCardToShowResults(text = value.formatAsStringOrDashIfNull(PARAMETERS_PRECISION))
    }
}

/**
 * SpaceBetween puts the label at the left edge and the value slot at the right, whatever
 * composable fills the slot.
 */
@Composable
private fun ParameterLabelRow(label: String, value: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
        value()
    }
}

/**
 * Tick labels use 10 sp text with a 12 sp line height, compact enough for the x-axis labels, which
 * are rotated by 90 degrees.
 */
@Composable
private fun AxisTickLabel(text: String) {
    Text(
        text = text,
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
        lineHeight = 12.sp,
    )
}

/**
 * Bar chart of [histogram]: one bar per bucket, placed at the bucket's middle RR value, with the
 * count of intervals on the vertical axis.
 */
@Composable
private fun HrvHistogramChart(
    modifier: Modifier,
    histogram: HistogramData,
    analysisColors: EcgAnalysisColors,
    chartConfig: ChartSettingsData,
) {
    // firstBPM and lastBPM of each bucket are taken as its bounds on the x axis.
    val buckets = histogram.absoluteData
    // Each bar is centred on the integer midpoint of its bucket. For example, a bucket from 600 to
    // 650 sits at 625, while one from 600 to 625 sits at 612, since the integer division drops the
    // half.
    val xData = remember(buckets) { buckets.map { (it.firstBPM + it.lastBPM) / 2 } }
    // Counts become Floats because the y axis is a FloatLinearAxisModel.
    val yData = remember(buckets) { buckets.map { it.count.toFloat() } }
    val xAxisModel = remember(buckets) {
        if (buckets.isEmpty()) {
            // With no buckets, a placeholder axis from 0 to 1000 keeps the graph drawable, and no
            // bars are plotted.
            IntLinearAxisModel(0..1000)
        } else {
            // The first bucket's width is used as the step for all buckets. It is coerced to at
            // least 1, so a zero-width or downward bucket still gives a positive margin.
            val step = (buckets.first().lastBPM - buckets.first().firstBPM).coerceAtLeast(1)
            // With no RR intervals the histogram's single bucket runs downwards (last < first), so
            // the axis spans the lowest to the highest bound of the buckets.
            val low = buckets.minOf { minOf(it.firstBPM, it.lastBPM) }
            val high = buckets.maxOf { maxOf(it.firstBPM, it.lastBPM) }
            // One step of margin is added on each side so the outer bars are not cut off at the
            // axis ends. For example, buckets spanning 600 to 900 with a step of 50 give an axis
            // from 550 to 950.
            IntLinearAxisModel((low - step)..(high + step))
        }
    }
    val yAxisModel = remember(yData) {
        // The top is 10 % above the highest count and at least 1, so an all-zero histogram still
        // has a valid range. For example, a peak of 40 gives 0 to 44.
        FloatLinearAxisModel(0f..((yData.maxOrNull() ?: 0f) * 1.1f).coerceAtLeast(1f))
    }
    // Only horizontal grid lines are drawn; the major and minor lines share the configured
    // thickness and differ only in colour.
    val gridStyle = LineStyle(
        brush = SolidColor(analysisColors.majorGrid),
        strokeWidth = chartConfig.gridThickness.value.dp,
    )
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = modifier,
        xAxisStyle = rememberAxisStyle(labelRotation = 90),
        xAxisLabels = { AxisTickLabel(it.toString()) },
        xAxisTitle = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(Res.string.rr_interval_msec), style = MaterialTheme.typography.titleSmall)
            }
        },
        yAxisLabels = { AxisTickLabel(it.roundToInt().toString()) },
        yAxisTitle = {},
        horizontalMajorGridLineStyle = gridStyle,
        horizontalMinorGridLineStyle = LineStyle(
            brush = SolidColor(analysisColors.minorGrid),
            strokeWidth = chartConfig.gridThickness.value.dp,
        ),
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // VerticalBarPlot is skipped for an empty histogram, leaving only the placeholder axes.
        if (xData.isNotEmpty()) {
            // A barWidth of 0.9 leaves a small gap between neighbouring bars.
            VerticalBarPlot(
                xData = xData,
                yData = yData,
                bar = { _ -> DefaultVerticalBar(brush = SolidColor(analysisColors.histogramBar)) },
                barWidth = 0.9f,
            )
        }
    }
}

/**
 * Lorenz plot: each RR interval (n+1) against the previous one (n). Both axes share one range, so
 * the identity line is the diagonal.
 */
@Composable
private fun LorenzChart(
    modifier: Modifier,
    rrList: List<List<Float>>,
    analysisColors: EcgAnalysisColors,
    chartConfig: ChartSettingsData,
) {
    // Points are built per waveform, so a list of n intervals yields n - 1 points. For example,
    // [800, 820, 790] gives (800, 820) and (820, 790), and a waveform with fewer than two
    // intervals gives none.
    val points = remember(rrList) {
        buildList {
            rrList.forEach { waveform ->
                for (i in 1 until waveform.size) add(Point(waveform[i - 1], waveform[i]))
            }
        }
    }
    // One range feeds both axes: the minimum and maximum of all intervals, widened by 5 % of the
    // spread, by at least 10 ms, and never below 0. For example, 700 to 900 gives 690 to 910, and
    // an empty list gives 0 to 1050.
    val axisRange = remember(rrList) {
        val all = rrList.flatten()
        val min = all.minOrNull() ?: 0f
        val max = all.maxOrNull() ?: 1000f
        val offset = ((max - min) * 0.05f).coerceAtLeast(10f)
        (min - offset).coerceAtLeast(0f)..(max + offset)
    }
    val gridStyle = LineStyle(
        brush = SolidColor(analysisColors.majorGrid),
        strokeWidth = chartConfig.gridThickness.value.dp,
    )
    // fillMaxHeight with aspectRatio(1f) makes the graph square, so equal RR steps look equal on
    // both axes; the Box centres it in the wider card.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        XYGraph(
            xAxisModel = remember(axisRange) { FloatLinearAxisModel(axisRange) },
            yAxisModel = remember(axisRange) { FloatLinearAxisModel(axisRange) },
            modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            xAxisStyle = rememberAxisStyle(labelRotation = 90),
            xAxisLabels = { AxisTickLabel(it.roundToInt().toString()) },
            xAxisTitle = {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(text = "RR (n)", style = MaterialTheme.typography.titleSmall)
                }
            },
            yAxisLabels = { AxisTickLabel(it.roundToInt().toString()) },
            yAxisTitle = {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxHeight()) {
                    Text(text = "RR (n+1)", style = MaterialTheme.typography.titleSmall)
                }
            },
            horizontalMajorGridLineStyle = gridStyle,
            horizontalMinorGridLineStyle = null,
            verticalMajorGridLineStyle = gridStyle,
            verticalMinorGridLineStyle = null,
        ) {
            // A null lineStyle draws no connecting line, only a translucent 4 dp dot per point, so
            // dense clusters show up as darker areas.
            LinePlot(
                data = points,
                lineStyle = null,
                symbol = {
                    Symbol(
                        shape = CircleShape,
                        fillBrush = SolidColor(analysisColors.lorenzPoint.copy(alpha = 0.3f)),
                        size = 4.dp,
                    )
                },
            )
        }
    }
}

/**
 * Pie of the sympathetic share ([sympatheticPercentage], 0 to 1) against the parasympathetic rest,
 * with a legend giving both percentages. Nothing is drawn while the share is unknown.
 */
@Composable
private fun SympatheticVsParasympatheticChart(
    modifier: Modifier,
    sympatheticPercentage: Float?,
    analysisColors: EcgAnalysisColors,
) {
    // NaN and infinite shares are treated as unknown. Other values are clamped to 0..1 so the
    // sweeps stay within the circle; for example, 1.2 becomes 1 and draws a full sympathetic disc.
    val share = sympatheticPercentage?.takeIf { !it.isNaN() && !it.isInfinite() }?.coerceIn(0f, 1f)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
    ) {
        if (share != null) {
            // The square canvas takes the row's height; the diameter and centred topLeft still
            // keep the circle round if the size is not square.
            Canvas(modifier = Modifier.fillMaxHeight().aspectRatio(1f)) {
                val diameter = minOf(size.width, size.height)
                val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                val arcSize = Size(diameter, diameter)
                // Both wedges are measured from -90 degrees (12 o'clock), and with useCenter true
                // they are drawn as pie slices. The parasympathetic wedge starts where the
                // sympathetic one ends and takes the rest; for example, a share of 0.25 gives 90
                // and 270 degrees.
                val sympatheticSweep = 360f * share
                drawArc(analysisColors.sympathetic, -90f, sympatheticSweep, true, topLeft, arcSize)
                drawArc(analysisColors.parasympathetic, -90f + sympatheticSweep, 360f - sympatheticSweep, true, topLeft, arcSize)
            }
        }
        // The legend is always shown, with dashes while the share is unknown, so the card keeps
        // its layout.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // share?.let yields null when the share is unknown, and orEmpty then ifEmpty turns
            // that into a dash. The parasympathetic entry shows 100 minus the rounded sympathetic
            // value, so the two always add up to 100. For example, 0.333 gives 33 % and 67 %.
            LegendEntry(
                color = analysisColors.sympathetic,
                text = stringResource(Res.string.sympathetic_text) + ": " +
                    share?.let { "${(it * 100).roundToInt()}%" }.orEmpty().ifEmpty { "-" },
                textColor = analysisColors.sympatheticText,
            )
            LegendEntry(
                color = analysisColors.parasympathetic,
                text = stringResource(Res.string.parasympathetic_text) + ": " +
                    share?.let { "${100 - (it * 100).roundToInt()}%" }.orEmpty().ifEmpty { "-" },
                textColor = analysisColors.parasympatheticText,
            )
        }
    }
}

@Composable
private fun LegendEntry(color: Color, text: String, textColor: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A 12 dp dot in the wedge colour marks which slice the entry describes.
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Text(text = text, color = textColor, style = MaterialTheme.typography.bodyMedium)
        // The zero-width spacer adds only the row's 6 dp spacing after the text.
        Spacer(Modifier.width(0.dp))
    }
}
