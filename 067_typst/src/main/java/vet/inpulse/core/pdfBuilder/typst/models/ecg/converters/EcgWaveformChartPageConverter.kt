/*
 * Builds the Typst model of one ECG waveform page: a title label, a grid, lead labels and one list
 * of sample coordinates per lane, all inside a chart rectangle whose size and offset depend on
 * page orientation. toTypst computes the chart geometry once. The label helpers and
 * ecgSamplesToSignals then split it with the same getLaneHeight rule, so each label sits at the
 * center of the lane its signal is drawn around. In landscape the time axis lowers y from
 * chartHeight and lanes step from the largest x downward, with labels rotated by -90. In portrait
 * time advances along x and lanes step down from chartHeight along y. Sample points and waveform
 * separators are clamped to the same rectangle the grid covers.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg.converters

import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.utils.calculateLaneSamplesSize
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartHeightInCentimeters
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartWidthInCentimeters
import vet.inpulse.core.pdfBuilder.shared.utils.getLaneWidth
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.Grid
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.EcgWaveformChartPageTypst
import vet.inpulse.shared.models.PageOrientation

private const val LEAD_LABEL_MAX_WIDTH = 8.522f

/**
 * Dispatches on the page subtype: Parallel draws one lane per lead, Miniholter splits one lead
 * over several lanes; both paths share the title, grid and colors.
 */
internal fun WaveformChartPage.toTypst(inpulseLogoFile: String): EcgWaveformChartPageTypst {
    // Both sizes are the helper values times 10, and every offset in this file (+1, +3, +6, the
    // 10F portrait margin) uses these scaled units.
    val chartWidth = getEcgReportPdfWaveformChartWidthInCentimeters(pageOrientation) * 10
    val chartHeight = getEcgReportPdfWaveformChartHeightInCentimeters(pageOrientation) * 10
    // Portrait shifts the chart right by 10 so lead labels anchored at x = 0 sit in the margin
    // left of the grid.
    val chartXOffset = getWaveformChartXOffset(pageOrientation)
    val labelRotation = getLabelRotation(pageOrientation)
    val labelColor = "000000"

    val titleLabel = ReportLabelTypst.V1(
        text = title,
        x = getWaveformTitleXPosition(pageOrientation, chartWidth) + chartXOffset,
        y = getWaveformTitleYPosition(pageOrientation, chartHeight),
        fontSize = 8,
        anchor = getTitleLabelAnchor(pageOrientation),
        color = labelColor,
        rotation = labelRotation,
        maxWidth = getWaveformTitleMaxWidth(chartWidth, chartHeight, pageOrientation),
    )

    // Spans exactly the xRange and yRange that ecgSamplesToSignals clamps coordinates to, so no
    // point is drawn outside the grid.
    val grid = Grid.V1(
        start = Coordinate(chartXOffset, 0F),
        end = Coordinate(chartXOffset + chartWidth, chartHeight),
        majorColor = majorGridColor.asHtmlString(),
        minorColor = minorGridColor.asHtmlString(),
    )

    val labels: MutableList<ReportLabelTypst.V1> = mutableListOf()
    val signals: MutableList<EcgWaveformChartPageTypst.Samples.V1> = mutableListOf()

    val leadLabelAnchor = getLeadLabelAnchor(pageOrientation)
    when (val page = this) {
        is WaveformChartPage.Parallel -> {
            // Dividing by twice the lead count yields half a lane, so odd multiples of it land on
            // lane centers.
            val halfLaneSize = getLaneHeight(chartWidth, chartHeight, page.leadNames.size * 2, pageOrientation)
            page.leadNames.forEachIndexed { index, leadName ->
                // Each label sits at the middle of its lane (odd multiples of half a lane)
                val laneFactor = (index + 1) * 2 - 1
                // With 3 leads in portrait and chartHeight 150, halfLaneSize is 25 and the offsets
                // are 25, 75 and 125, giving label y values 125, 75 and 25: the same centers
                // ecgSamplesToSignals derives from laneHeight 50.
                val laneOffset = halfLaneSize * laneFactor
                labels.add(
                    ReportLabelTypst.V1(
                        text = leadName,
                        x = getLeadLabelXPosition(chartWidth, laneOffset, pageOrientation),
                        y = getLeadLabelYPosition(chartHeight, laneOffset, pageOrientation),
                        fontSize = 8,
                        anchor = leadLabelAnchor,
                        color = labelColor,
                        rotation = labelRotation,
                    )
                )
            }

            // Lanes here are counted from leadsData.size while labels use leadNames.size, so
            // labels and signals line up only when the two lists have equal length.
            val ecgSignals = ecgSamplesToSignals(
                leadsData = page.leadsData,
                chartWidth = chartWidth,
                chartHeight = chartHeight,
                chartXOffset = chartXOffset,
                speed = speed,
                gain = gain,
                samplingFrequency = samplingFrequency,
                chartLines = page.leadsData.size,
                pageOrientation = pageOrientation,
                signalColor = signalColor.asHtmlString(),
                waveformSeparatorColor = waveformSeparatorColor.asHtmlString(),
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                isMiniholter = false
            )
            signals.addAll(ecgSignals)
        }

        is WaveformChartPage.Miniholter -> {
            // Asking for two lanes returns half the chart, so the single lead label is centered on
            // the whole chart whatever the number of lanes.
            val halfLaneSize = getLaneHeight(chartWidth, chartHeight, 2, pageOrientation)
            val leadName = page.leadName
            labels.add(
                ReportLabelTypst.V1(
                    text = leadName,
                    x = getLeadLabelXPosition(chartWidth, halfLaneSize, pageOrientation),
                    y = getLeadLabelYPosition(chartHeight, halfLaneSize, pageOrientation),
                    fontSize = 8,
                    anchor = leadLabelAnchor,
                    color = labelColor,
                    rotation = labelRotation,
                )
            )
            // isMiniholter makes each lane a consecutive slice of one recording, so separator
            // indexes are read as positions across all lanes rather than within each lane.
            val ecgSignal = ecgSamplesToSignals(
                leadsData = page.leadLaneData,
                chartWidth = chartWidth,
                chartHeight = chartHeight,
                chartXOffset = chartXOffset,
                speed = speed,
                gain = gain,
                samplingFrequency = samplingFrequency,
                chartLines = page.leadLaneData.size,
                pageOrientation = pageOrientation,
                signalColor = signalColor.asHtmlString(),
                waveformSeparatorColor = waveformSeparatorColor.asHtmlString(),
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                isMiniholter = true
            )
            signals.addAll(ecgSignal)
        }
    }

    return EcgWaveformChartPageTypst.V1(
        title = titleLabel,
        footnote = footnote,
        labels = labels,
        samples = signals,
        grid = grid,
        inpulseLogoFile = inpulseLogoFile,
    )
}

/**
 * Landscape puts the rotated title 3 units past the chart's far x edge; portrait starts it at 0,
 * and the caller adds chartXOffset.
 */
private fun getWaveformTitleXPosition(
    pageOrientation: PageOrientation,
    chartWidth: Float
) = if (pageOrientation == PageOrientation.LANDSCAPE) chartWidth + 3 else 0F

/**
 * Portrait places the title 1 unit beyond chartHeight; with the south-west anchor it sits just
 * outside the chart.
 */
private fun getWaveformTitleYPosition(
    pageOrientation: PageOrientation,
    chartHeight: Float
) = if (pageOrientation == PageOrientation.LANDSCAPE) chartHeight else chartHeight + 1

private fun getTitleLabelAnchor(pageOrientation: PageOrientation) =
    if (pageOrientation == PageOrientation.LANDSCAPE) "north-west" else "south-west"

private fun getLeadLabelAnchor(pageOrientation: PageOrientation) =
    if (pageOrientation == PageOrientation.LANDSCAPE) "north" else "west"

/**
 * Landscape text is turned by -90 so it reads along the time axis, which runs along y there.
 */
private fun getLabelRotation(pageOrientation: PageOrientation) =
    if (pageOrientation == PageOrientation.LANDSCAPE) -90F else 0F

private fun ecgSamplesToSignals(
    leadsData: List<WaveformChartPage.LeadData>,
    chartWidth: Float,
    chartHeight: Float,
    chartXOffset: Float,
    speed: Float,
    gain: Float,
    samplingFrequency: Float,
    chartLines: Int,
    pageOrientation: PageOrientation,
    signalColor: String,
    waveformSeparatorColor: String,
    waveformSeparatorIndexes: List<Int>,
    isMiniholter: Boolean,
): List<EcgWaveformChartPageTypst.Samples.V1> {
    // laneWidth is the lane length along the time axis; calculateLaneSamplesSize turns it into how
    // many samples fit given speed and sampling frequency.
    val laneWidth = getLaneWidth(chartWidth, chartHeight, pageOrientation)
    val laneSamplesSize = calculateLaneSamplesSize(laneWidth, speed, samplingFrequency)
    val laneHeight = getLaneHeight(chartWidth, chartHeight, chartLines, pageOrientation)
    val halfLaneHeight = laneHeight / 2
    // Distance between consecutive samples along the time axis; for example, a laneWidth of 250
    // holding 1250 samples gives 0.2 per sample.
    val indexFactor = laneWidth / laneSamplesSize
    // The axes swap by orientation: the time axis takes indexFactor and the amplitude axis takes
    // gain.
    val xFactor = if (pageOrientation == PageOrientation.LANDSCAPE) gain else indexFactor
    val yFactor = if (pageOrientation == PageOrientation.LANDSCAPE) indexFactor else gain
    val xRange = chartXOffset..(chartXOffset + chartWidth)
    val yRange = 0F..chartHeight
    return leadsData.mapIndexed { index, samples ->
        val xOffset =
            (if (pageOrientation == PageOrientation.LANDSCAPE) chartWidth - laneHeight * index - halfLaneHeight else 0F) + chartXOffset
        // Lane center in portrait, counted down from chartHeight; landscape starts every lane at
        // chartHeight, where the time axis begins.
        val yOffset =
            if (pageOrientation == PageOrientation.LANDSCAPE) chartHeight else chartHeight - laneHeight * index - halfLaneHeight

        // In miniholter mode lane 2 with 1000 samples per lane covers indexes 2000 to 2999, so
        // separator 2350 becomes relative index 350; parallel lanes all use 0 to 999.
        val laneStartIndex = if (isMiniholter) laneSamplesSize * index else 0
        val laneIndexRange = laneStartIndex until laneStartIndex + laneSamplesSize
        val waveformSeparators = waveformSeparatorIndexes
            .filter { it in laneIndexRange }
            .map { separatorIndex ->
                val separatorXOffset =
                    if (pageOrientation == PageOrientation.LANDSCAPE) xOffset - halfLaneHeight else xOffset
                val separatorYOffset =
                    if (pageOrientation == PageOrientation.LANDSCAPE) yOffset else yOffset - halfLaneHeight
                val relativeIndex = separatorIndex - laneStartIndex
                toEcgWaveformChartPageSamplesWaveformSeparator(
                    index = relativeIndex,
                    xOffset = separatorXOffset,
                    yOffset = separatorYOffset,
                    xFactor = xFactor,
                    yFactor = yFactor,
                    xRange = xRange,
                    yRange = yRange,
                    laneHeight = laneHeight,
                    pageOrientation = pageOrientation,
                    color = waveformSeparatorColor
                )
            }
        // Every value in samples.data is mapped; the clamping in toCoordinates, not a length
        // check, keeps surplus samples inside the chart.
        val points =
            toCoordinates(samples.data, xOffset, yOffset, xFactor, yFactor, xRange, yRange, pageOrientation)
        EcgWaveformChartPageTypst.Samples.V1(
            waveformSeparators = waveformSeparators,
            color = signalColor,
            coordinates = points
        )
    }
}

private fun toCoordinates(
    data: List<Float>,
    xOffset: Float,
    yOffset: Float,
    xFactor: Float,
    yFactor: Float,
    xRange: ClosedFloatingPointRange<Float>,
    yRange: ClosedFloatingPointRange<Float>,
    pageOrientation: PageOrientation
) = data.mapIndexed { index, value ->
    val x = (if (pageOrientation == PageOrientation.LANDSCAPE) xOffset + value * xFactor else xOffset + index * xFactor)
        .coerceIn(xRange)
    val y =
        (if (pageOrientation == PageOrientation.LANDSCAPE) yOffset - index * yFactor else yOffset + value * yFactor)
            .coerceIn(yRange)
    Coordinate(x = x, y = y)
}

/**
 * Lane thickness is the chart side across the time axis divided by the lane count: width in
 * landscape, height in portrait.
 */
private fun getLaneHeight(chartWidth: Float, chartHeight: Float, lanes: Int, pageOrientation: PageOrientation) =
    if (pageOrientation == PageOrientation.LANDSCAPE) chartWidth / lanes else chartHeight / lanes

private fun toEcgWaveformChartPageSamplesWaveformSeparator(
    index: Int,
    xOffset: Float,
    yOffset: Float,
    xFactor: Float,
    yFactor: Float,
    xRange: ClosedFloatingPointRange<Float>,
    yRange: ClosedFloatingPointRange<Float>,
    laneHeight: Float,
    pageOrientation: PageOrientation,
    color: String
): EcgWaveformChartPageTypst.Samples.WaveformSeparator.V1 {
    // The separator is a line across the lane at the sample's time position: in landscape it runs
    // along x at constant y, in portrait along y at constant x, each endpoint clamped.
    val x1 = (if (pageOrientation == PageOrientation.LANDSCAPE) xOffset else xOffset + index * xFactor).coerceIn(xRange)
    val x2 = (if (pageOrientation == PageOrientation.LANDSCAPE) x1 + laneHeight else x1).coerceIn(xRange)
    val y1 = (if (pageOrientation == PageOrientation.LANDSCAPE) yOffset - index * yFactor else yOffset).coerceIn(yRange)
    val y2 = (if (pageOrientation == PageOrientation.LANDSCAPE) y1 else y1 + laneHeight).coerceIn(yRange)
    return EcgWaveformChartPageTypst.Samples.WaveformSeparator.V1(
        start = Coordinate(x = x1, y = y1),
        end = Coordinate(x = x2, y = y2),
        color = color
    )
}

/**
 * Landscape places the label on the lane center measured from chartWidth; portrait puts it at x =
 * 0, left of the offset chart.
 */
private fun getLeadLabelXPosition(
    chartWidth: Float,
    laneOffset: Float,
    pageOrientation: PageOrientation
) = if (pageOrientation == PageOrientation.LANDSCAPE) chartWidth - laneOffset else 0F

/**
 * Landscape places labels 6 units beyond chartHeight, past the start of the time axis; portrait
 * uses the lane center.
 */
private fun getLeadLabelYPosition(
    chartHeight: Float,
    laneOffset: Float,
    pageOrientation: PageOrientation
) = if (pageOrientation == PageOrientation.LANDSCAPE) chartHeight + 6 else chartHeight - laneOffset

private fun getWaveformChartXOffset(pageOrientation: PageOrientation) =
    if (pageOrientation == PageOrientation.LANDSCAPE) 0F else 10F

/**
 * The title runs along the time axis, so its room is the chart height in landscape and the chart
 * width in portrait.
 */
private fun getWaveformTitleMaxWidth(
    chartWidth: Float,
    chartHeight: Float,
    pageOrientation: PageOrientation
) = if (pageOrientation == PageOrientation.LANDSCAPE) chartHeight else chartWidth
