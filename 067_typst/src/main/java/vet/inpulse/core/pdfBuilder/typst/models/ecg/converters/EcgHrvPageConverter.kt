/*
 * Builds the drawable Typst model for a heart-rate-variability report page. It turns an HrvPage
 * description and its measurements into labels, grid lines, points, bars, marker lines and a pie
 * slice placed at absolute page coordinates. HrvPage.toTypst splits a fixed 180 by 265 area into
 * five regions, prepares the chart data, and hands each region to a private converter. V1 pages
 * derive that data from raw beat data, while V2 pages supply it precomputed. Each converter
 * reserves strips for rotated labels, picks axis bounds and tick steps from the data, and maps
 * values linearly into its plot box. computeGridLines, called directly or through
 * computeSquareGridLines, produces the tick lines and tick labels for the three charts with axes.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg.converters

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.LorenzPoint
import vet.inpulse.core.models.utils.toHistogramInBpmByStep
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.GridLine
import vet.inpulse.core.pdfBuilder.typst.models.Point
import vet.inpulse.core.pdfBuilder.typst.models.ReportDisplayFieldTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.HrvPageTypst
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.toBpm

/**
 * Entry point where both page variants produce the same HrvPageTypst.V1 and differ only in where
 * the chart data comes from. Every region receives the shared -90 label rotation and black label
 * color, so changing those values here restyles the whole page.
 */
fun HrvPage.toTypst(
    inpulseLogoFile: String,
): HrvPageTypst.V1 {
    // Page size in the same units as every coordinate below; all region offsets and sizes are
    // fractions of these two numbers.
    val pageWidth = 180f
    val pageHeight = 265f
    // Outline rectangle from the origin to the opposite page corner, drawn in black.
    val border = Border.V1(start = Coordinate(0f, 0f),
                           end = Coordinate(pageWidth, pageHeight),
                           color = "000000")
    // Rotation for vertical text, passed to every converter and from there into the grid tick
    // labels.
    val defaultLabelRotation = -90f
    // Black, used for every label on the page.
    val labelColor = "000000"

    // The title sits 3 units beyond the page's right edge at y = 265, is rotated about
    // rotationOrigin = pageHeight, and takes its text from whichever variant this page is.
    val title = ReportLabelTypst.V1(text = when (this) { is HrvPage.V1 -> this.title; is HrvPage.V2 -> this.title },
                                      x = pageWidth + 3f,
                                      y = pageHeight,
                                      fontSize = 8,
                                      anchor = "north-west",
                                      color = labelColor,
                                      rotation = defaultLabelRotation,
                                      rotationOrigin = pageHeight)
    // Layout: the right half (x from 90) stacks three 88.33-high bands, with the pie at y 0, the
    // Lorenz chart at 88.33 and the parameters at 176.67; the left half holds the histogram from y
    // 5 to 127.5 and the HRV chart from 132.5 to 265.
    val halfPageHeight = pageHeight / 2f
    val thirdPageHeight = pageHeight / 3f
    val halfPageWidth = pageWidth / 2f
    val parametersYOffset = thirdPageHeight * 2f
    val lorenzChartYOffset = thirdPageHeight
    val sympatheticChartYOffset = 0f
    val hrvChartYOffset = halfPageHeight
    val histogramYOffset = 5f
    // Leaves 5 units before the histogram (histogramYOffset) and 5 after it before the HRV chart
    // begins at 132.5.
    val histogramHeight = halfPageHeight - 10f
    return when(this){
        is HrvPage.V1 -> {
            // RR intervals of all waveforms are joined into one sequence, so the Lorenz points and
            // the histogram cover the whole recording.
            val rrIntervals = data.toRRList().flatten()
            // Each point pairs an interval with the one before it, so n intervals give n - 1
            // points and fewer than two give none. At a waveform boundary, the last interval of
            // one waveform is paired with the first interval of the next.
            val lorenzDataPoints = (1 until rrIntervals.size).map {
                LorenzPoint(previousRR = rrIntervals[it - 1], currentRR = rrIntervals[it])
            }
            // Shifts every rIndex by the total size of the waveforms before it, making indices
            // absolute across the recording. For example, sizes [1000, 500] turn rIndex 20 in the
            // second list into 1020. waveformSizes must hold at least data.size - 1 entries, or
            // subList throws.
            val mapedHrvData = data.mapIndexed { index, list ->
                val offset = waveformSizes.subList(0, index).sum()
                list.map { it.copy(rIndex = it.rIndex + offset) }
            }
            // Bucket width is the configured step rounded to an Int, so 4.6 becomes 5.
            val histogramData = rrIntervals.toHistogramInBpmByStep(step = histogramChart.step.roundToInt())
            // Region placement is identical in both branches; only the data handed to the Lorenz,
            // HRV and histogram converters differs.
            HrvPageTypst.V1(
                pageTitle = title,
                footnote = footnote,
                inpulseLogoFile = inpulseLogoFile,
                parameters = parameters.toTypst(xOffset = halfPageWidth,
                                                yOffset = parametersYOffset,
                                                height = thirdPageHeight,
                                                width = halfPageWidth,
                                                labelsRotation = defaultLabelRotation,
                                                labelsColor = labelColor),
                lorenzChart = lorenzChart.toTypst(points = lorenzDataPoints,
                                                  xOffset = halfPageWidth,
                                                  yOffset = lorenzChartYOffset,
                                                  height = thirdPageHeight,
                                                  width = halfPageWidth,
                                                  labelsRotation = defaultLabelRotation,
                                                  labelsColor = labelColor),
                pieChart = sympatheticChart.toTypst(xOffset = halfPageWidth,
                                                    yOffset = sympatheticChartYOffset,
                                                    height = thirdPageHeight,
                                                    width = halfPageWidth,
                                                    labelsRotation = defaultLabelRotation,
                                                    labelsColor = labelColor),
                hrvChart = hrvChart.toTypst(segments = mapedHrvData,
                                            waveformSamplingFrequencies = waveformSamplingFrequencies,
                                            xOffset = 0f,
                                            yOffset = hrvChartYOffset,
                                            height = halfPageHeight,
                                            width = halfPageWidth,
                                            labelsRotation = defaultLabelRotation,
                                            labelsColor = labelColor),
                histogramChart = histogramChart.toTypst(data = histogramData,
                                                        xOffset = 0f,
                                                        yOffset = histogramYOffset,
                                                        height = histogramHeight,
                                                        width = halfPageWidth,
                                                        labelsRotation = defaultLabelRotation,
                                                        labelsColor = labelColor),
                border = border
                )
        }
        is HrvPage.V2 -> {
            // V2 pages carry chart data that is already computed, so no intervals are derived
            // here; the Lorenz points and histogram buckets are used as stored.
            val lorenzDataPoints = lorenzChart.data
            val histogramData = histogramChart.data
            // Each waveform's points are shifted by its absoluteFirstIndex, which plays the role
            // of the size sum used for V1 pages, so rIndex becomes absolute.
            val hrvChartWaveforms = hrvChart.data.map { waveform ->
                waveform.data.map { it.copy(rIndex = it.rIndex + waveform.absoluteFirstIndex) }
            }
            // One sampling frequency per waveform, in the same order as hrvChartWaveforms; the HRV
            // converter looks them up by segment index.
            val samplingFrequencies = hrvChart.data.map { it.samplingFrequency }

            // Same placement arguments as the V1 branch.
            HrvPageTypst.V1(
                pageTitle = title,
                footnote = footnote,
                inpulseLogoFile = inpulseLogoFile,
                parameters = parameters.toTypst(xOffset = halfPageWidth,
                                                yOffset = parametersYOffset,
                                                height = thirdPageHeight,
                                                width = halfPageWidth,
                                                labelsRotation = defaultLabelRotation,
                                                labelsColor = labelColor),
                lorenzChart = lorenzChart.toTypst(points = lorenzDataPoints,
                                                  xOffset = halfPageWidth,
                                                  yOffset = lorenzChartYOffset,
                                                  height = thirdPageHeight,
                                                  width = halfPageWidth,
                                                  labelsRotation = defaultLabelRotation,
                                                  labelsColor = labelColor),
                pieChart = sympatheticChart.toTypst(xOffset = halfPageWidth,
                                                    yOffset = sympatheticChartYOffset,
                                                    height = thirdPageHeight,
                                                    width = halfPageWidth,
                                                    labelsRotation = defaultLabelRotation,
                                                    labelsColor = labelColor),
                hrvChart = hrvChart.toTypst(segments = hrvChartWaveforms,
                                            waveformSamplingFrequencies = samplingFrequencies,
                                            xOffset = 0f,
                                            yOffset = hrvChartYOffset,
                                            height = halfPageHeight,
                                            width = halfPageWidth,
                                            labelsRotation = defaultLabelRotation,
                                            labelsColor = labelColor),
                histogramChart = histogramChart.toTypst(data = histogramData,
                                                        xOffset = 0f,
                                                        yOffset = histogramYOffset,
                                                        height = histogramHeight,
                                                        width = halfPageWidth,
                                                        labelsRotation = defaultLabelRotation,
                                                        labelsColor = labelColor),
                border = border
            )
        }
    }
}

/**
 * Places one label/value pair in a band of the given height at a single x. The label is pinned
 * labelOffset inside the band's far end (yOffset + height) with a north-west anchor, and the value
 * labelOffset inside its near end with a north-east anchor. Under a -90 rotation both texts run
 * along the band, one at each end. For example, yOffset 220.83, height 44.17 and labelOffset 2 put
 * the label at y 263 and the value at y 222.83.
 */
fun DisplayField.toTypst(xOffset: Float,
                                   yOffset: Float,
                                   height: Float,
                                   labelsRotation: Float,
                                   labelColor: String,
                                   labelOffset: Float): ReportDisplayFieldTypst.V1 {
    val textSize = 8
    val label = ReportLabelTypst.V1(text = label,
                                      x = xOffset,
                                      y = yOffset + height - labelOffset,
                                      rotation = labelsRotation,
                                      fontSize = textSize,
                                      anchor = "north-west",
                                      color = labelColor)
    val value = ReportLabelTypst.V1(text = value,
                                      x = xOffset,
                                      y = yOffset + labelOffset,
                                      rotation = labelsRotation,
                                      fontSize = textSize,
                                      anchor = "north-east",
                                      color = labelColor)
    // Both positions are final page coordinates, not offsets within the band.
    return ReportDisplayFieldTypst.V1(label, value)
}

/**
 * Lays out the parameter table as 5-unit columns stepping leftwards from the region's right edge:
 * the block title first, then the section labels, then one column per metric. Time-domain metrics
 * fill the upper half (from yOffset + height/2) and non-linear metrics the lower half. sdnn shares
 * a column with apEn, mean with cvi and rmssd with csi, while alpha1Dfa and alpha2Dfa get two
 * further columns. A null metric yields a null entry, not a placeholder.
 */
private fun HrvPage.Parameters.toTypst(xOffset: Float,
                                       yOffset: Float,
                                       width: Float,
                                       height: Float,
                                       labelsRotation: Float,
                                       labelsColor: String): HrvPageTypst.Parameters.V1 {
    // Width of one text column; every x below is the width minus an odd multiple of half of it,
    // giving the column centres. With xOffset 90 and width 90, the columns sit at 177.5, 172.5,
    // 167.5, 162.5, 157.5, 152.5 and 147.5.
    val charSize = 5f
    val halfHeight = height / 2f
    val quarterHeight = height / 4f
    // Gap kept between each text and the edge of its band.
    val labelOffset = 2f
    // Start of the upper half, where the time-domain values go.
    val firstColumnYOffset = yOffset + halfHeight
    return when(this){
        is HrvPage.Parameters.V1 -> {
            // Title centred in the rightmost column at the region's vertical middle.
            val label = ReportLabelTypst.V1(text = parametersLabel,
                                              x = xOffset + width - (charSize / 2f),
                                              y = yOffset + halfHeight,
                                              rotation = labelsRotation,
                                              fontSize = 10,
                                              anchor = "center",
                                              color = labelsColor)
            // Starts 2 units inside the region's far edge; the non-linear label below does the
            // same from the middle, so each label heads its own half.
            val timeDomainLabel = ReportLabelTypst.V1(text = temporal.temporalLabel,
                                                        x = xOffset + width - charSize * 1.5f,
                                                        y = yOffset + height - labelOffset,
                                                        rotation = labelsRotation,
                                                        fontSize = 8,
                                                        anchor = "north-west",
                                                        color = labelsColor)
            val nonLinearLabel = ReportLabelTypst.V1(text = nonLinear.nonLinearLabel,
                                                       x = xOffset + width - charSize * 1.5f,
                                                       y = yOffset + halfHeight - labelOffset,
                                                       rotation = labelsRotation,
                                                       fontSize = 8,
                                                       anchor = "north-west",
                                                       color = labelsColor)
            // The ?. skips conversion when the metric is absent, and the null is passed on
            // unchanged.
            val sdnn = temporal.sdnn?.toTypst(xOffset = xOffset + width - charSize * 2.5f,
                                              yOffset = firstColumnYOffset,
                                              height = halfHeight,
                                              labelsRotation = labelsRotation,
                                              labelColor = labelsColor,
                                              labelOffset = labelOffset)
            val mean = temporal.mean?.toTypst(xOffset = xOffset + width - charSize * 3.5f,
                                              yOffset = firstColumnYOffset,
                                              height = halfHeight,
                                              labelsRotation = labelsRotation,
                                              labelColor = labelsColor,
                                              labelOffset = labelOffset)
            val rmssd = temporal.rmssd?.toTypst(xOffset = xOffset + width - charSize * 4.5f,
                                                yOffset = firstColumnYOffset,
                                                height = halfHeight,
                                                labelsRotation = labelsRotation,
                                                labelColor = labelsColor,
                                                labelOffset = labelOffset)
            val apen = nonLinear.apEn?.toTypst(xOffset = xOffset + width - charSize * 2.5f,
                                               yOffset = yOffset,
                                               height = halfHeight,
                                               labelsRotation = labelsRotation,
                                               labelColor = labelsColor,
                                               labelOffset = labelOffset)
            val cvi = nonLinear.cvi?.toTypst(xOffset = xOffset + width - charSize * 3.5f,
                                             yOffset = yOffset,
                                             height = halfHeight,
                                             labelsRotation = labelsRotation,
                                             labelColor = labelsColor,
                                             labelOffset = labelOffset)
            val csi = nonLinear.csi?.toTypst(xOffset = xOffset + width - charSize * 4.5f,
                                             yOffset = yOffset,
                                             height = halfHeight,
                                             labelsRotation = labelsRotation,
                                             labelColor = labelsColor,
                                             labelOffset = labelOffset)
            val alpha1 = nonLinear.alpha1Dfa?.toTypst(xOffset = xOffset + width - charSize * 5.5f,
                                                      yOffset = yOffset,
                                                      height = halfHeight,
                                                      labelsRotation = labelsRotation,
                                                      labelColor = labelsColor,
                                                      labelOffset = labelOffset)
            val alpha2 = nonLinear.alpha2Dfa?.toTypst(xOffset = xOffset + width - charSize * 6.5f,
                                                      yOffset = yOffset,
                                                      height = halfHeight,
                                                      labelsRotation = labelsRotation,
                                                      labelColor = labelsColor,
                                                      labelOffset = labelOffset)
            // Field order here matches the column order above, so moving a metric means changing
            // both its x multiple and its half.
            HrvPageTypst.Parameters.V1(
                parametersLabel = label,
                temporalLabel = timeDomainLabel,
                nonLinearLabel = nonLinearLabel,
                sdnn = sdnn,
                mean = mean,
                rmssd = rmssd,
                apEn = apen,
                cvi = cvi,
                csi = csi,
                alpha1Dfa = alpha1,
                alpha2Dfa = alpha2
            )
        }
    }
}

/**
 * Draws a square scatter of consecutive RR pairs, where each point's currentRR sets x and
 * previousRR sets y. The axis range is chosen from a few fixed bounds rather than fitted to the
 * data.
 */
private fun HrvPage.LorenzChart.toTypst(points: List<LorenzPoint>,
                                        xOffset: Float,
                                        yOffset: Float,
                                        height: Float,
                                        width: Float,
                                        labelsRotation: Float,
                                        labelsColor: String): HrvPageTypst.LorenzChart.V1 {
    val charSize = 5f
    val label: String
    val rrNLabel: String
    val rrNPlus1Label: String
    val gridLineColor: ColorArgb
    val pointColor: ColorArgb
    // Both variants expose the same fields; the branches copy them into locals so the drawing
    // below is shared.
    when(this){
        is HrvPage.LorenzChart.V1 -> {
            label = lorenzLabel
            rrNLabel = this.rrNLabel
            rrNPlus1Label = this.rrNPlus1Label
            gridLineColor = majorGridColor
            pointColor = this.pointColor
        }
        is HrvPage.LorenzChart.V2 -> {
            label = lorenzLabel
            rrNLabel = this.rrNLabel
            rrNPlus1Label = this.rrNPlus1Label
            gridLineColor = majorGridColor
            pointColor = this.pointColor
        }
    }
    // Side of the square plot, taken as the smaller of width less 15 and height less 10 to keep
    // room for labels. For the 90 by 88.33 region this is min(75, 78.33) = 75.
    val minDimension = min(width - charSize * 3,  height - charSize * 2)
    // The square starts 10 units in from xOffset, leaving space for the rotated rrN label and the
    // tick labels, and its near edge lies on yOffset.
    val center = Coordinate(x = xOffset + charSize * 2f + minDimension / 2,
                            y = yOffset + minDimension / 2)
    val chartSquareXOffset = center.x - minDimension / 2f
    val chartSquareYOffset = center.y - minDimension / 2f
    val scaleStep = 100f
    // Only previousRR values are scanned for the range; an empty list gives 0 for both.
    val minRR = points.minOfOrNull { it.previousRR } ?: 0f
    val maxRR = points.maxOfOrNull { it.previousRR } ?: 0f
    // The lower bound can be only 0 or 200. A minimum of 350 floors to 300 and gives 200, while a
    // minimum of 180 floors to 100 and gives 0.
    val minScale = (floor(minRR / scaleStep) * scaleStep).let {
        if (it < 200f){
            0f
        } else {
            200f
        }
    }
    // The upper bound can be only 1500 or 2000. A maximum of 1420 rounds up to 1500 and stays
    // 1500, while 1510 rounds up to 1600 and becomes 2000.
    val maxScale = (ceil(maxRR / scaleStep) * scaleStep).let {
        if (it > 1500f){
            2000f
        } else {
            1500f
        }
    }
    // Always one of 1300, 1500, 1800 or 2000, so the division below never has a zero divisor.
    val scaleDiff = maxScale - minScale
    // Linear mapping into the square, with y flipped so a larger previousRR lies nearer
    // chartSquareYOffset. With range 0 to 1500 and side 75, currentRR 750 gives x =
    // chartSquareXOffset + 37.5 and previousRR 300 gives y = chartSquareYOffset + 60. Nothing
    // clamps the result, so values beyond the range fall outside the square.
    val mappedPoints = points.map { point ->
        Coordinate(
            x = chartSquareXOffset + (point.currentRR - minScale) / scaleDiff * minDimension,
            y = chartSquareYOffset + minDimension - (point.previousRR - minScale) / scaleDiff * minDimension
        )
    }
    val majorGridColorHex = gridLineColor.asHtmlString()
    // The title goes in the 5-unit strip at the region's right edge, and the rrN label at the left
    // edge beside the square. The unrotated rrNPlus1 label sits 7.5 units past the square's far
    // edge under its middle. Grid lines use the same range on both axes, every 100, plus boundary
    // lines.
    return HrvPageTypst.LorenzChart.V1(
        lorenzLabel = ReportLabelTypst.V1(
            text = label,
            x = xOffset + width - charSize / 2,
            y = center.y,
            fontSize = 10,
            anchor = "center",
            color = labelsColor,
            rotation = labelsRotation
        ),
        rrNLabel = ReportLabelTypst.V1(
            text = rrNLabel,
            x = xOffset + charSize / 2,
            y = center.y,
            fontSize = 8,
            anchor = "center",
            color = labelsColor,
            rotation = labelsRotation
        ),
        rrNPlus1Label = ReportLabelTypst.V1(
            text = rrNPlus1Label,
            x = center.x,
            y = center.y + minDimension / 2f + charSize * 1.5f,
            fontSize = 8,
            anchor = "center",
            color = labelsColor,
            rotation = 0f
        ),
        gridLines = computeSquareGridLines(xOffset = chartSquareXOffset,
                                           yOffset = chartSquareYOffset,
                                           graphSize = minDimension,
                                           axisMin = minScale,
                                           axisMax = maxScale,
                                           step = scaleStep,
                                           gridColor = majorGridColorHex,
                                           labelWidth = 2f * charSize,
                                           charSize = 6,
                                           indicatorSize = 0.8f,
                                           rotation = labelsRotation,
                                           drawBoundValue = true),
        pointColor = pointColor.asHtmlString(),
        points = mappedPoints
    )
}

// Bars are horizontal: the x axis counts beats, the y axis is the heart rate in bpm.
private fun HrvPage.HistogramChart.toTypst(data: HistogramData,
                                           xOffset: Float,
                                           yOffset: Float,
                                           height: Float,
                                           width: Float,
                                           labelsRotation: Float,
                                           labelsColor: String): HrvPageTypst.HistogramChart.V1 {
    // Plot box that keeps 10 units at the left for the bpm label and tick labels, 5 at the right
    // for the title, and 5 off the height for the count tick labels.
    val labelSize = 5f
    val plotXOffset = xOffset + 2f * labelSize
    val plotWidth = width - 3f * labelSize
    val plotHeight = height - labelSize
    val center = Coordinate(x = plotXOffset + plotWidth / 2f,
                            y = yOffset + plotHeight / 2f)

    val label: String
    val bpmLabel: String
    val step: Int
    val majorLineColor: ColorArgb
    val minorLineColor: ColorArgb
    val barColor: ColorArgb
    // V1 stores the step as a Float and rounds it; V2 already holds an Int.
    when(this){
        is HrvPage.HistogramChart.V1 -> {
            label = histogramLabel
            bpmLabel = this.bpmLabel
            step = this.step.roundToInt()
            majorLineColor = majorGridColor
            minorLineColor = minorGridColor
            barColor = this.barColor
        }
        is HrvPage.HistogramChart.V2 -> {
            label = histogramLabel
            bpmLabel = this.bpmLabel
            step = this.step
            majorLineColor = majorGridColor
            minorLineColor = minorGridColor
            barColor = this.barColor
        }
    }
    // Axis bounds come from the first and the last bucket, so buckets are read as ordered by bpm;
    // with no buckets the range is 0 to step.
    val graphYAbsoluteMin = data.absoluteData.firstOrNull()?.firstBPM ?: 0
    // The coercion keeps the bpm range at least one step wide, so a single bucket 60 to 60 with
    // step 5 gives 60 to 65.
    val graphYAbsoluteMax = (data.absoluteData.lastOrNull()?.lastBPM?:step).coerceAtLeast(graphYAbsoluteMin + step)
    // Largest bucket count, at least 1 so the count axis never collapses.
    val graphXAbsoluteMax = data.absoluteData.maxOfOrNull {
        it.count
    }?.coerceAtLeast(1)?:1

    // Tick steps grow with the top bpm: 5 below 100, 10 below 300, otherwise 20. The minor step is
    // half of that, floored, giving 2, 5 or 10.
    val graphYMajorLineStep = when {
        graphYAbsoluteMax < 100 -> 5f
        graphYAbsoluteMax < 300 -> 10f
        else -> 20f
    }

    val graphYMinorLineStep = floor(graphYMajorLineStep / 2).coerceAtLeast(1f)
    // Lower bound rounded down to a major step, so 47 with step 5 gives 45.
    val graphYMin = (floor(graphYAbsoluteMin / graphYMajorLineStep) * graphYMajorLineStep).roundToInt()

    // Count-axis steps follow the largest count: major 5, 10 or 20 and minor 1, 5 or 10 for counts
    // below 30, below 100, and above.
    val graphXMajorLineStep = when {
        graphXAbsoluteMax < 30 -> 5f
        graphXAbsoluteMax < 100 -> 10f
        else -> 20f
    }
    val graphXMinorLineStep = when {
        graphXAbsoluteMax < 30 -> 1f
        graphXAbsoluteMax < 100 -> 5f
        else -> 10f
    }

    // Upper bounds are rounded up to a minor step. A top of 133 with minor step 5 gives 135, and a
    // largest count of 42 with minor step 5 gives 45.
    val graphYMax = (ceil(graphYAbsoluteMax / graphYMinorLineStep) * graphYMinorLineStep).roundToInt()
    val graphXMax = (ceil(graphXAbsoluteMax / graphXMinorLineStep) * graphXMinorLineStep).roundToInt()
    // Both ranges are at least 1, so the per-unit sizes below stay finite.
    val bpmRange = (graphYMax - graphYMin).toFloat().coerceAtLeast(1f)
    val xCountRange = graphXMax.toFloat().coerceAtLeast(1f)

    // Empty buckets draw nothing.
    val mappedBars = data.absoluteData.filter {
        it.count > 0
    }.map { bucket ->
        val barWidth = plotWidth / xCountRange
        val barHeight = plotHeight / bpmRange

        // Worked example: plotHeight 117.5 over an axis of 45 to 135 gives 1.306 per bpm, so a
        // bucket at 60 with step 5 spans yOffset + 97.9 to yOffset + 91.4. A count of 20 on a 0 to
        // 45 axis over 75 units ends 33.3 units from plotXOffset.
        val y = yOffset + plotHeight - (bucket.firstBPM - graphYMin) * barHeight
        val offsetY = yOffset + plotHeight - (bucket.firstBPM + step - graphYMin) * barHeight
        val endX = plotXOffset + bucket.count * barWidth
        HrvPageTypst.HistogramBar.V1(
            startCoordinate = Coordinate(x = plotXOffset,
                                         y = offsetY),
            endCoordinate = Coordinate(x = endX,
                                       y = y)
        )
    }

    // Major lines carry the default rounded tick labels and the boundary lines, while minor lines
    // have no labels. drawYAxis = false shortens the bpm lines to stubs left of the plot, whereas
    // the count lines span the full height.
    return HrvPageTypst.HistogramChart.V1(
        histogramLabel = ReportLabelTypst.V1(text = label,
                                               x = xOffset + width - labelSize / 2f,
                                               y = center.y,
                                               fontSize = 10,
                                               anchor = "center",
                                               color = labelsColor,
                                               rotation = labelsRotation,
                                               rotationOrigin = plotHeight),
        bpmLabel = ReportLabelTypst.V1(text = bpmLabel,
                                               x = xOffset + labelSize / 2f,
                                               y = center.y,
                                               fontSize = 8,
                                               anchor = "north",
                                               color = labelsColor,
                                               rotation = labelsRotation),
        xMajorGridLines = computeGridLines(xOffset = plotXOffset,
                                           yOffset = yOffset,
                                           width = plotWidth,
                                           height = plotHeight,
                                           xMin = 0F,
                                           xMax = graphXMax.toFloat(),
                                           xStep = graphXMajorLineStep,
                                           yMin = graphYMin.toFloat(),
                                           yMax = graphYMax.toFloat(),
                                           yStep = graphYMajorLineStep,
                                           color = majorLineColor.asHtmlString(),
                                           labelWidth = 2f * labelSize,
                                           charSize = 6,
                                           indicatorSize = 0.8f,
                                           rotation = labelsRotation,
                                           drawBoundValue = true,
                                           drawYAxis = false),
        minXGridLines = computeGridLines(xOffset = plotXOffset,
                                         yOffset = yOffset,
                                         width = plotWidth,
                                         height = plotHeight,
                                         xMin = 0F,
                                         xMax = graphXMax.toFloat(),
                                         xStep = graphXMinorLineStep,
                                         yMin = graphYMin.toFloat(),
                                         yMax = graphYMax.toFloat(),
                                         yStep = graphYMinorLineStep,
                                         color = minorLineColor.asHtmlString(),
                                         labelWidth = 2f * labelSize,
                                         charSize = 6,
                                         indicatorSize = 0.4f,
                                         rotation = labelsRotation,
                                         drawBoundValue = false,
                                         drawYAxis = false,
                                         formatXAxisLabel = null,
                                         formatYAxisLabel = null),
        barFillColor = barColor.asHtmlString(),
        bars = mappedBars
    )
}

// The x axis is the heart rate in bpm, the y axis is the elapsed time in seconds.
private fun HrvPage.HrvChart.toTypst(segments: List<List<HrvPoint>>,
                                     waveformSamplingFrequencies: List<Float>,
                                     xOffset: Float,
                                     yOffset: Float,
                                     height: Float,
                                     width: Float,
                                     labelsRotation: Float,
                                     labelsColor: String): HrvPageTypst.HrvChart.V1 {
    // Plot box that keeps 15 units at the left for the time label and tick labels, 5 at the right
    // for the title, and 10 past the far edge for tick labels and the heart-rate label.
    val labelSize = 5f
    val plotXOffset = xOffset + labelSize * 3f
    val plotWidth = width - labelSize * 4
    val plotHeight = height - labelSize * 2
    val center = Coordinate(x = plotXOffset + plotWidth / 2f,
                            y = yOffset + plotHeight / 2f)

    // Local holder for one point already converted to seconds, bpm and an HTML color string.
    data class SegmentPoint(val seconds: Float, val bpm: Float, val color: String)
    // Frequencies are looked up by segment index, so waveformSamplingFrequencies needs at least
    // one entry per segment.
    val mappedSegments = segments.mapIndexed { index, it ->
        val samplingFrequency = waveformSamplingFrequencies[index]
        it.map { point ->
            val seconds = point.rIndex.sampleIndexToDuration(samplingFrequency).inWholeNanoseconds / 1_000_000_000f
            SegmentPoint(seconds, point.lastRRinMs.toBpm(), point.color.asHtmlString())
        }
    }
    // The flat list only feeds the time-axis bounds; drawing keeps the per-segment lists.
    val mappedPoints = mappedSegments.flatten()

    val hrvLabel: String
    val heartLabel: String
    val timeLabel: String
    val minHeartRate: DisplayField
    val meanHeartRate: DisplayField
    val maxHeartRate: DisplayField
    val xAxisBoundStart: Float
    val xAxisBoundEnd: Float
    val minHeartRateColor: ColorArgb
    val meanHeartRateColor: ColorArgb
    val maxHeartRateColor: ColorArgb
    val majorGridLineColor: ColorArgb
    val minorGridLineColor: ColorArgb
    val lineColor: ColorArgb
    // Both variants carry the same fields; the branches copy them so the rest of the function is
    // shared.
    when(this){
        is HrvPage.HrvChart.V1 -> {
            hrvLabel = this.hrvLabel
            heartLabel = heartRateLabel
            timeLabel = this.timeLabel
            minHeartRate = this.minHeartRate
            meanHeartRate = this.meanHeartRate
            maxHeartRate = this.maxHeartRate
            xAxisBoundStart = initialHeartRate
            xAxisBoundEnd = endHeartRate
            minHeartRateColor = this.minHeartRateColor
            meanHeartRateColor = this.meanHeartRateColor
            maxHeartRateColor = this.maxHeartRateColor
            majorGridLineColor = majorGridColor
            minorGridLineColor = minorGridColor
            lineColor = this.lineColor
        }
        is HrvPage.HrvChart.V2 -> {
            hrvLabel = this.hrvLabel
            heartLabel = heartRateLabel
            timeLabel = this.timeLabel
            minHeartRate = this.minHeartRate
            meanHeartRate = this.meanHeartRate
            maxHeartRate = this.maxHeartRate
            xAxisBoundStart = initialHeartRate
            xAxisBoundEnd = endHeartRate
            minHeartRateColor = this.minHeartRateColor
            meanHeartRateColor = this.meanHeartRateColor
            maxHeartRateColor = this.maxHeartRateColor
            majorGridLineColor = majorGridColor
            minorGridLineColor = minorGridColor
            lineColor = this.lineColor
        }
    }
    // The time axis spans the earliest to the latest point and is at least 1 s wide; with no
    // points it runs from 0 to 1.
    val graphYAbsoluteMin = mappedPoints.minOfOrNull { it.seconds } ?: 0F
    val graphYAbsoluteMax = (mappedPoints.maxOfOrNull { it.seconds } ?: 1F).coerceAtLeast(graphYAbsoluteMin + 1F)
    // The bpm axis is fixed by the configured initial and end heart rates, not by the data, and is
    // at least 1 bpm wide.
    val graphXAbsoluteMin = xAxisBoundStart
    val graphXAbsoluteMax = xAxisBoundEnd.coerceAtLeast(graphXAbsoluteMin + 1F)
    // Tick-step choice uses the text of the max-heart-rate field when it parses as a Float;
    // otherwise it falls back to the axis end.
    val maxBpm = maxHeartRate.value.toFloatOrNull() ?: graphXAbsoluteMax

    // Major bpm step is 10 below 100, 50 below 400, otherwise 100; minors are a fifth of that,
    // giving 2, 10 or 20.
    val graphXMajorLineStep = when {
        maxBpm < 100f -> 10f
        maxBpm < 400 -> 50f
        else -> 100f
    }
    val graphXMinorLineStep = graphXMajorLineStep / 5f
    // Time steps follow the latest second, not the span: major 10, 30 or 60 with minor 2, 5 or 10
    // for below 120 s, below 300 s, and above.
    val graphYMajorLineStep = when {
        graphYAbsoluteMax < 120 -> 10f
        graphYAbsoluteMax < 300 -> 30f
        else -> 60f
    }
    val graphYMinorLineStep = when {
        graphYAbsoluteMax < 120 -> 2f
        graphYAbsoluteMax < 300 -> 5f
        else -> 10f
    }

    val secondsRange = graphYAbsoluteMax - graphYAbsoluteMin
    // Both ranges are at least 1 because of the coercions above. A point maps to plotXOffset +
    // (bpm − start) / bpmRange × plotWidth, so with bounds 40 to 240 and plotWidth 70, 140 bpm
    // sits 35 units in.
    val bpmRange = graphXAbsoluteMax - graphXAbsoluteMin

    // Major lines get whole-bpm and clock-style time labels plus boundary lines, while minor lines
    // are unlabeled. The three heart-rate markers put their labels in the left strip: mean at the
    // vertical middle, min plotHeight/5 toward the far edge, and max plotHeight/5 toward yOffset.
    return HrvPageTypst.HrvChart.V1(
        hrvLabel = ReportLabelTypst.V1(text = hrvLabel,
            x = xOffset + width - labelSize / 2,
            y = center.y,
            fontSize = 10,
            anchor = "center",
            color = labelsColor,
            rotation = labelsRotation,
            rotationOrigin = plotHeight),
        heartRateLabel = ReportLabelTypst.V1(text = heartLabel,
            x = center.x,
            y = yOffset + height - labelSize / 2F,
            fontSize = 8,
            anchor = "center",
            color = labelsColor,
            rotation = 0F),
        timeLabel = ReportLabelTypst.V1(text = timeLabel,
                                        x = xOffset + labelSize * 1.5f,
                                        y = center.y,
                                        fontSize = 8,
                                        anchor = "center",
                                        color = labelsColor,
                                        rotation = labelsRotation),
        xMajorGridLines = computeGridLines(xOffset = plotXOffset,
                                           yOffset = yOffset,
                                           width = plotWidth,
                                           height = plotHeight,
                                           xMin = graphXAbsoluteMin,
                                           xMax = graphXAbsoluteMax,
                                           xStep = graphXMajorLineStep,
                                           yMin = graphYAbsoluteMin,
                                           yMax = graphYAbsoluteMax,
                                           yStep = graphYMajorLineStep,
                                           color = majorGridLineColor.asHtmlString(),
                                           labelWidth = 2f * labelSize,
                                           charSize = 6,
                                           indicatorSize = 0.8f,
                                           rotation = labelsRotation,
                                           drawBoundValue = true,
                                           formatXAxisLabel = BpmAxisLabelFormatter,
                                           formatYAxisLabel = TimeAxisLabelFormatter),
        xMinorGridLines = computeGridLines(xOffset = plotXOffset,
                                           yOffset = yOffset,
                                           width = plotWidth,
                                           height = plotHeight,
                                           xMin = graphXAbsoluteMin,
                                           xMax = graphXAbsoluteMax,
                                           xStep = graphXMinorLineStep,
                                           yMin = graphYAbsoluteMin,
                                           yMax = graphYAbsoluteMax,
                                           yStep = graphYMinorLineStep,
                                           color = minorGridLineColor.asHtmlString(),
                                           labelWidth = 2f * labelSize,
                                           charSize = 6,
                                           indicatorSize = 0.4f,
                                           rotation = labelsRotation,
                                           drawBoundValue = false,
                                           formatXAxisLabel = null,
                                           formatYAxisLabel = null),
        lineColor = lineColor.asHtmlString(),
        points = mappedSegments.map { segmentPoints ->
            segmentPoints.map { point ->
                val x = plotXOffset + (point.bpm - graphXAbsoluteMin) / bpmRange * plotWidth
                // Time runs from the far edge (yOffset + plotHeight) toward yOffset, so 30 s on a
                // 0 to 60 axis lands mid-plot.
                val y = yOffset + plotHeight - (point.seconds - graphYAbsoluteMin) / secondsRange * plotHeight
                // Points outside the axes are pinned to the nearest plot edge instead of leaving
                // the box.
                Point.V1(
                    center = Coordinate(x = x.coerceIn(plotXOffset, plotXOffset + plotWidth),
                                        y = y.coerceIn(yOffset, yOffset + plotHeight)),
                    radius = 0.5f,
                    color = point.color
                )
            }
        },
        minHeartRate = minHeartRate.toTypst(xOffset = xOffset + labelSize / 2,
                                            yOffset = center.y + plotHeight / 5f,
                                            rotation = labelsRotation,
                                            graphXAbsoluteMin = graphXAbsoluteMin,
                                            graphXAbsoluteMax = graphXAbsoluteMax,
                                            plotXOffset = plotXOffset,
                                            plotYOffset = yOffset,
                                            plotHeight = plotHeight,
                                            plotWidth = plotWidth,
                                            color = minHeartRateColor,
                                            labelsColor = labelsColor, align = "center"),
        meanHeartRate = meanHeartRate.toTypst(xOffset = xOffset + labelSize / 2,
                                              yOffset = center.y,
                                              rotation = labelsRotation,
                                              graphXAbsoluteMin = graphXAbsoluteMin,
                                              graphXAbsoluteMax = graphXAbsoluteMax,
                                              plotXOffset = plotXOffset,
                                              plotYOffset = yOffset,
                                              plotHeight = plotHeight,
                                              plotWidth = plotWidth,
                                              color = meanHeartRateColor,
                                              labelsColor = labelsColor, align = "center"),
        maxHeartRate = maxHeartRate.toTypst(xOffset = xOffset + labelSize / 2,
                                            yOffset = center.y - plotHeight / 5f,
                                            rotation = labelsRotation,
                                            graphXAbsoluteMin = graphXAbsoluteMin,
                                            graphXAbsoluteMax = graphXAbsoluteMax,
                                            plotXOffset = plotXOffset,
                                            plotYOffset = yOffset,
                                            plotHeight = plotHeight,
                                            plotWidth = plotWidth,
                                            color = maxHeartRateColor,
                                            labelsColor = labelsColor, align = "center")
    )
}

/**
 * Converts a heart-rate field into a marker: its label goes at the given point, and a line crosses
 * the plot at the bpm its value names. The line runs from the plot's far edge (plotYOffset +
 * plotHeight) to plotYOffset.
 */
private fun DisplayField.toTypst(xOffset: Float,
                                           yOffset: Float,
                                           rotation: Float,
                                           graphXAbsoluteMin: Float,
                                           graphXAbsoluteMax: Float,
                                           plotXOffset: Float,
                                           plotYOffset: Float,
                                           plotHeight: Float,
                                           plotWidth: Float,
                                           color: ColorArgb,
                                           labelsColor: String,
                                           align: String): HrvPageTypst.HrvHorizontalMarker.V1 {
    val textXOffsetTypst = xOffset
    val textYOffsetTypst = yOffset
    val lineSpan = graphXAbsoluteMax - graphXAbsoluteMin
    // The value text is parsed as bpm, mapped like the chart points, and clamped into the plot;
    // text that does not parse puts the line at x 0. With bounds 40 to 240 over 70 units from
    // plotXOffset 15, 90 bpm maps to 32.5. The shown caller passes bounds at least 1 apart, so
    // lineSpan is never zero there.
    val lineXOffsetTypst = (value.toFloatOrNull())?.let { bpm ->
        (plotXOffset + (bpm - graphXAbsoluteMin) / lineSpan * plotWidth).coerceIn(plotXOffset, plotXOffset + plotWidth)
    } ?: 0F
    val lineYOffsetTypst = plotYOffset + plotHeight
    val lineEndYOffsetTypst = plotYOffset
    val tickLabel = ReportLabelTypst.V1(text = label,
                                     x = textXOffsetTypst,
                                     y = textYOffsetTypst,
                                     fontSize = 8,
                                     anchor = align,
                                     color = labelsColor,
                                     rotation = rotation)
    val startCoordinateTypst = Coordinate(lineXOffsetTypst, lineYOffsetTypst)
    val endCoordinateTypst = Coordinate(lineXOffsetTypst, lineEndYOffsetTypst)
    return HrvPageTypst.HrvHorizontalMarker.V1(tickLabel,
                                               color.asHtmlString(),
                                               startCoordinateTypst,
                                               endCoordinateTypst)
}

/**
 * Fills the top-right band with a pie of fixed radius 30 centred in the region. For the 90 by
 * 88.33 band the centre is (135, 44.17), and the circle stays within half the band's height.
 */
private fun HrvPage.SympatheticChart.toTypst(xOffset: Float,
                                             yOffset: Float,
                                             height: Float,
                                             width: Float,
                                             labelsRotation: Float,
                                             labelsColor: String): HrvPageTypst.PieChart.V1 {
    val offset = 5f
    val halfHeight = height / 2f
    val halfWidth = width / 2f
    val center = Coordinate(x = xOffset + halfWidth, yOffset + halfHeight)
    val radius = 30f

    return when(this){
        is HrvPage.SympatheticChart.V1 -> {
            // The ratio is clamped to 0..1 and then scaled by 100, so 0.62 becomes 62 and 1.4
            // becomes 100; that number is what the degrees field receives.
            val coercedSympatheticRatio = sympatheticPercentage.coerceIn(0f, 1f)
            val sympatheticPercentageDegrees = coercedSympatheticRatio * 100f

            // Sympathetic and parasympathetic labels share x = xOffset + 7.5 and sit 5 units on
            // either side of the centre line, anchored east and west. The title goes in the
            // right-edge strip, rotated about rotationOrigin = height.
            HrvPageTypst.PieChart.V1(
                sympatheticVsParasympatheticLabel = ReportLabelTypst.V1(
                    text = sympatheticVsParasympatheticLabel,
                    x = xOffset + width - offset / 2,
                    y = center.y,
                    fontSize = 10,
                    anchor = "center",
                    color = labelsColor,
                    rotation = labelsRotation,
                    rotationOrigin = height
                ),
                sympatheticLabel = ReportLabelTypst.V1(
                    text = sympatheticLabel,
                    x = xOffset + offset * 1.5f,
                    y = center.y + offset,
                    fontSize = 8,
                    anchor = "east",
                    color = labelsColor,
                    rotation = labelsRotation
                ),
                parasympatheticLabel = ReportLabelTypst.V1(
                    text = parasympatheticLabel,
                    x = xOffset + offset * 1.5f,
                    y = center.y - offset,
                    fontSize = 8,
                    anchor = "west",
                    color = labelsColor,
                    rotation = labelsRotation
                ),
                degrees = sympatheticPercentageDegrees,
                center = center,
                radius = radius,
                sympatheticColor = sympatheticColor.asHtmlString(),
                parasympatheticColor = parasympatheticColor.asHtmlString(),
                sympatheticTextColor = sympatheticTextColor.asHtmlString(),
                parasympatheticTextColor = parasympatheticTextColor.asHtmlString()
            )
        }
    }
}

/**
 * Square variant where both axes share one range and step and the plot is graphSize on each side;
 * every other argument passes through unchanged.
 */
private fun computeSquareGridLines(xOffset: Float,
                                   yOffset: Float,
                                   graphSize: Float,
                                   axisMin: Float,
                                   axisMax: Float,
                                   step: Float,
                                   gridColor: String,
                                   labelWidth: Float,
                                   charSize: Int,
                                   indicatorSize: Float,
                                   rotation: Float,
                                   drawBoundValue: Boolean,
                                   drawXAxis: Boolean = true,
                                   drawYAxis: Boolean = true,
                                   formatXAxisLabel: ((Float) -> String)? = { it.roundToInt().toString() },
                                   formatYAxisLabel: ((Float) -> String)? = { it.roundToInt().toString() }
): List<GridLine.V1> {
    return computeGridLines(
        xOffset = xOffset,
        yOffset = yOffset,
        width = graphSize,
        height = graphSize,
        xMin = axisMin,
        xMax = axisMax,
        xStep = step,
        yMin = axisMin,
        yMax = axisMax,
        yStep = step,
        color = gridColor,
        labelWidth = labelWidth,
        charSize = charSize,
        indicatorSize = indicatorSize,
        rotation = rotation,
        drawBoundValue = drawBoundValue,
        drawXAxis = drawXAxis,
        drawYAxis = drawYAxis,
        formatXAxisLabel = formatXAxisLabel,
        formatYAxisLabel = formatYAxisLabel,
    )
}

/**
 * Produces one vertical line per x tick from xMin in xStep increments up to xMax, then one
 * horizontal line per y tick from yMin, then optional boundary lines at xMax and yMax. Vertical
 * lines end indicatorSize past the plot's far edge, and horizontal lines start indicatorSize
 * before xOffset, leaving short stubs beside the labels. A null formatter gives lines without
 * labels.
 */
private fun computeGridLines(
    xOffset: Float,
    yOffset: Float,
    width: Float,
    height: Float,
    xMin: Float,
    xMax: Float,
    xStep: Float,
    yMin: Float,
    yMax: Float,
    yStep: Float,
    color: String,
    labelWidth: Float,
    charSize: Int,
    indicatorSize: Float,
    rotation: Float,
    drawBoundValue: Boolean,
    drawXAxis: Boolean = true,
    drawYAxis: Boolean = true,
    formatXAxisLabel: ((Float) -> String)? = { it.roundToInt().toString() },
    formatYAxisLabel: ((Float) -> String)? = { it.roundToInt().toString() }
): List<GridLine.V1> {
    // Ranges are at least 1, so the scales below never divide by zero.
    val xRange = (xMax - xMin).coerceAtLeast(1f)
    val yRange = (yMax - yMin).coerceAtLeast(1f)
    val gridLines = mutableListOf<GridLine.V1>()

    val xScale = width / xRange
    // drawYAxis false ends horizontal lines at xOffset, leaving only the stub; drawXAxis false
    // starts vertical lines at the far edge, leaving only their stubs.
    val x2 = if (drawYAxis) xOffset + width else xOffset
    val y1 = if (drawXAxis) yOffset else yOffset + height
    var x = xMin
    // xStep and yStep must be positive, or these loops never end.
    while (x <= xMax) {
        // With xMin 0, xMax 45 and width 75 the scale is 1.667 per unit, so the tick at 10 lies
        // 16.7 units from xOffset.
        val xPos = xOffset + (x - xMin) * xScale
        // Tick label 1 unit past the plot's far edge, anchored east.
        val xAxisLabel = formatXAxisLabel?.invoke(x)?.let {
            ReportLabelTypst.V1(text = it,
                x = xPos,
                y = yOffset + height + 1f,
                fontSize = charSize,
                anchor = "east",
                color = color,
                rotation = rotation)
        }
        gridLines.add(
            GridLine.V1(
                start = Coordinate(xPos, y1),
                end = Coordinate(xPos, yOffset + height + indicatorSize),
                color = color,
                label = xAxisLabel
            )
        )
        x += xStep
    }

    val yScale = height / yRange
    var y = yMin
    while (y <= yMax) {
        // Flipped so yMin sits at the far edge and yMax at yOffset; an axis of 45 to 135 over
        // 117.5 places 90 at yOffset + 58.75.
        val yPos = yOffset + height - (y - yMin) * yScale
        // Y labels sit 1 unit before xOffset, anchored west and turned a further 45 degrees, which
        // gives -135 with the page's -90.
        val yAxisLabel = formatYAxisLabel?.invoke(y)?.let {
            ReportLabelTypst.V1(text = it,
                x = xOffset - 1f,
                y = yPos,
                fontSize = charSize,
                anchor = "west",
                color = color,
                rotation = rotation - 45F)
        }
        gridLines.add(
            GridLine.V1(
                start = Coordinate(xOffset - indicatorSize, yPos),
                end = Coordinate(x2, yPos),
                color = color,
                label = yAxisLabel,
            )
        )
        y += yStep
    }
    // Boundary lines sit at xOffset + width and yOffset regardless of the step and label xMax and
    // yMax. When a loop already reached the maximum exactly, the two lines coincide.
    if (drawBoundValue){
        val xPos = xOffset + width
        val xAxisLabel = formatXAxisLabel?.invoke(xMax)?.let {
            ReportLabelTypst.V1(text = it,
                x = xPos,
                y = yOffset + height + 1f,
                fontSize = charSize,
                anchor = "east",
                color = color,
                rotation = rotation)
        }
        gridLines.add(
            GridLine.V1(
                start = Coordinate(xPos, y1),
                end = Coordinate(xPos, yOffset + height + indicatorSize),
                color = color,
                label = xAxisLabel
            )
        )
        val yPos = yOffset
        val yAxisLabel = formatYAxisLabel?.invoke(yMax)?.let {
            ReportLabelTypst.V1(text = it,
                x = xOffset - 1f,
                y = yPos,
                fontSize = charSize,
                anchor = "west",
                color = color,
                rotation = rotation - 45F)
        }
        gridLines.add(
            GridLine.V1(
                start = Coordinate(xOffset - indicatorSize, yPos),
                end = Coordinate(x2, yPos),
                color = color,
                label = yAxisLabel
            )
        )
    }
    // Lines come in drawing order: x ticks, y ticks, then the two boundary lines.
    return gridLines
}

private fun Int.sampleIndexToDuration(samplingFrequency: Float): Duration {
    // Computes index × 1e9 / frequency in Float and truncates it to whole nanoseconds, so 500 at
    // 250 Hz gives 2,000,000,000 ns. A zero frequency gives Infinity, which toLong turns into
    // Long.MAX_VALUE.
    return ((this * 1_000_000_000f) / samplingFrequency).toLong().toDuration(DurationUnit.NANOSECONDS)
}

/**
 * Whole bpm by truncation, so 59.9 prints as 59, unlike the default formatter, which rounds to 60.
 */
private val BpmAxisLabelFormatter: ((Float) -> String) = { bpm ->
    "${bpm.toInt()}"
}

/**
 * Truncates seconds to a clock string in mm:ss form, adding an hh: prefix only from one hour up,
 * with each part below 10 given a leading zero. 75.9 gives "01:15" and 3725 gives "01:02:05".
 */
private val TimeAxisLabelFormatter: ((Float) -> String) = { totalSeconds ->
    val total = totalSeconds.toInt()
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60

    buildString {
        // Hours above 99 print all their digits.
        if (hours > 0) {
            if (hours < 10) append("0")
            append("$hours:")
        }
        // Minutes are always shown, even at zero, so 5 s prints as "00:05".
        if (minutes < 10) append("0")
        append("$minutes:")
        if (seconds < 10) append("0")
        append(seconds)
    }
}
