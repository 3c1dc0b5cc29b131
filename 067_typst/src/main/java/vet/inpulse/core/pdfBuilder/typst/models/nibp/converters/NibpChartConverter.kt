/*
 * Turns one V1 oscillometric measurement chart into a Typst chart model on a fixed 170 × 40
 * drawing area. The sizes and scale factors are computed first and captured by the local helpers,
 * so every later coordinate goes through the same mapping. Sample index sets x for both series and
 * the three markers, while signal value sets y around the mid-line. Axis ticks are placed by
 * matching each whole-number deflation pressure to its nearest sample and then using that sample's
 * x, so the ticks line up with the series.
 */
package vet.inpulse.core.pdfBuilder.typst.models.nibp.converters

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.nibp.NibpChartTypst

/**
 * Convert one Chart to Typst Chart model
 */
fun NibpReportPage.MeasurementChart.V1.toTypstChart(): NibpChartTypst.V1 {
    // Math
    val dataSize = oscillometry.size.coerceAtLeast(2)
    val chartHeight = 40f
    val chartWidth = 170f
    // Flooring at 1 stops small signals (peaks below 1) from being stretched to full height; an
    // empty series also falls back to 1.
    val maxAbsValue = oscillometry.maxOfOrNull { abs(it) }?.coerceAtLeast(1f) ?: 1f
    val chartHalfHeight = chartHeight / 2f
    // Peaks reach 90% of the half height from the midline, so with maxAbsValue 2 a value of 2 maps
    // to 20 + 2 * 9 = 38.
    val yScale = chartHalfHeight * 0.9f / maxAbsValue
    // dataSize was floored at 2, so 0 or 1 samples give xStep = 170 instead of a division by zero;
    // 171 samples give xStep = 1, putting the last sample at x = 170.
    val xStep = chartWidth / (dataSize - 1)

    fun indexToX(i: Int) = i * xStep
    fun valueToY(v: Float) = chartHalfHeight + v * yScale
    // Binary search over deflation as a descending sequence: lo ends at the first index whose
    // pressure is at or below the target, then the neighbour before it is also checked. Example:
    // [180, 170, 160] with target 165 ends at lo = 2.
    fun pressureToX(pressure: Float): Float {
        var lo = 0
        var hi = deflation.size - 1
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (deflation[mid] > pressure) lo = mid + 1 else hi = mid
        }
        // Check which is closer: lo or lo-1
        val idx = if (lo > 0 && abs(deflation[lo - 1] - pressure) < abs(deflation[lo] - pressure)) {
            lo - 1
        } else {
            lo
        }
        return indexToX(idx)
    }
    // Draws a vertical line at the marker's sample x from 5% of the height (y = 2) to one unit
    // past the top (y = 41).
    fun buildMarker(marker: NibpReportPage.MeasurementChart.Marker): NibpChartTypst.ChartMarker.V1 {
        val x = indexToX(marker.sampleIndex)
        val color = marker.color.asHtmlString()

        return NibpChartTypst.ChartMarker.V1(
            start = Coordinate(x, chartHeight * 0.05f),
            end = Coordinate(x, chartHeight + 1f),
            color = color,
            null
        )
    }

    // Labels
    val fontSize = 8
    // This local shadows the receiver property of the same name, so every later labelsColor is the
    // HTML string.
    val labelsColor = labelsColor.asHtmlString()

    // X-axis ticks: multiples of 10
    val xAxisMinPressure = ceil(deflation.last()).toInt()
    val xAxisMaxPressure = floor(deflation.first()).toInt()

    val xAxisTickLabels = (xAxisMinPressure..xAxisMaxPressure)
        .filter { it % 10 == 0 }
        .map { pressure ->
            ReportLabelTypst.V1(
                text = pressure.toString(),
                x = pressureToX(pressure.toFloat()),
                y = -3f,
                fontSize = fontSize,
                anchor = "north",
                color = labelsColor,
                rotation = 0f,
            )
        }
    // With that same 58..182 range, 60 through 180 get 13 labels and the other 112 integers become
    // minor tick positions.
    val xAxisMinorTicks = (xAxisMinPressure..xAxisMaxPressure)
        .filter { it % 10 != 0 }
        .map { pressure ->
            pressureToX(pressure.toFloat())
        }
    val xAxisLabelTypst = ReportLabelTypst.V1(
        text = xAxisLabel,
        x = chartWidth / 2f,
        y = -8f,
        fontSize = fontSize,
        anchor = "north",
        color = labelsColor,
        rotation = 0f,
    )
    val yAxisLabelTypst = ReportLabelTypst.V1(
        text = yAxisLabel,
        x = -5f,
        y = chartHeight / 2f,
        fontSize = fontSize,
        anchor = "north",
        rotation = 90f,
        color = labelsColor,
    )
    // With no measurement time, no corner label is produced.
    val measurementTimeLabelTypst = time?.let { time ->
        ReportLabelTypst.V1(
            text = time,
            x = chartWidth - 1f,
            y = 1f,
            fontSize = fontSize,
            anchor = "south-east",
            color = labelsColor,
            rotation = 0f,
        )
    }

    // Build series coordinates
    val oscillometryCoordinates = oscillometry.mapIndexed { i, v -> Coordinate(indexToX(i), valueToY(v)) }
    // The envelope reuses the oscillometry xStep, so its points line up with oscillometry samples
    // by index.
    val envelopeCoordinates = envelope.mapIndexed { i, v -> Coordinate(indexToX(i), valueToY(v)) }

    val border = Border.V1(
        start = Coordinate(0f, 0f),
        end = Coordinate(chartWidth, chartHeight),
        color = gridColor.asHtmlString(),
    )

    val oscillometrySeries = NibpChartTypst.SeriesTypst.V1(
        color = oscillometryColor.asHtmlString(),
        coordinates = oscillometryCoordinates,
    )

    val envelopeSeries = NibpChartTypst.SeriesTypst.V1(
        color = envelopeColor.asHtmlString(),
        coordinates = envelopeCoordinates,
    )

    // The order of this list is systolic, mean, diastolic.
    val markers = listOf(
        buildMarker(systolicMarker),
        buildMarker(meanMarker),
        buildMarker(diastolicMarker),
    )

    return NibpChartTypst.V1(
        border = border,
        xAxisLabel = xAxisLabelTypst,
        yAxisLabel = yAxisLabelTypst,
        xAxisTickLabels = xAxisTickLabels,
        xAxisMinorTicks = xAxisMinorTicks,
        oscillometry = oscillometrySeries,
        envelope = envelopeSeries,
        markers = markers,
        measurementTimeLabel = measurementTimeLabelTypst,
    )
}
