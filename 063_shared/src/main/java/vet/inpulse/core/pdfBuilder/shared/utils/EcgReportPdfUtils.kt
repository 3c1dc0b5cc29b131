/*
 * Turns ECG report parameters into label/value rows for the PDF, and works out how many waveform
 * samples fit in one chart lane. Conversion branches on the parameter variant; T-polarity and
 * T-symmetry values are parsed, and unset or irrelevant choices are dropped. The lane sample count
 * picks the chart size for the page orientation, takes the lane length in millimetres, divides it
 * by the speed and multiplies by the sampling frequency.
 */
package vet.inpulse.core.pdfBuilder.shared.utils

import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.shared.models.PageOrientation

/**
 * Null results are removed by mapNotNull, so the output can be shorter than the input, but input
 * order is kept.
 */
fun List<EcgReportParameter>.toDisplayFieldItems(
    buildTitle: (EcgReportParameter) -> String,
    buildTPolarityValue: (TPolarityEcgReport) -> String,
    buildTSymmetryValue: (TSymmetryEcgReport) -> String,
): List<PdfBuilderDisplayField> =
    this.mapNotNull { parameter ->
        when (parameter) {
            is EcgReportParameter.V1.Custom -> PdfBuilderDisplayField(
                label = parameter.name,
                value = parameter.value
            )
            is EcgReportParameter.V1.Complex -> PdfBuilderDisplayField(
                label = buildTitle(parameter),
                value = parameter.value.plus(parameter.parameterType.unit)
            )
            is EcgReportParameter.V1.Other -> when (parameter.parameterType) {
                OtherEcgReportParameterType.T_POLARITY -> {
                    // A value that fails to parse falls back to NOT_SELECTED, so it is dropped
                    // instead of causing an error.
                    val polarity = TPolarityEcgReport.parseOrNull(parameter.value)
                        ?: TPolarityEcgReport.NOT_SELECTED
                    when (polarity) {
                        TPolarityEcgReport.POSITIVE,
                        TPolarityEcgReport.NEGATIVE,
                        TPolarityEcgReport.BIPHASIC -> PdfBuilderDisplayField(
                            label = buildTitle(parameter),
                            value = buildTPolarityValue(polarity)
                        )
                        // These states map to null, so no polarity row appears in the report.
                        TPolarityEcgReport.IRRELEVANT, TPolarityEcgReport.NOT_SELECTED -> null
                    }
                }
                OtherEcgReportParameterType.T_SYMMETRY -> {
                    val symmetry = TSymmetryEcgReport.parseOrNull(parameter.value)
                        ?: TSymmetryEcgReport.NOT_SELECTED
                    when (symmetry) {
                        TSymmetryEcgReport.SYMMETRIC, TSymmetryEcgReport.ASYMMETRIC -> PdfBuilderDisplayField(
                            label = buildTitle(parameter),
                            value = buildTSymmetryValue(symmetry)
                        )
                        // As with polarity, unset or irrelevant symmetry produces no row.
                        TSymmetryEcgReport.IRRELEVANT, TSymmetryEcgReport.NOT_SELECTED -> null
                    }
                }
                else -> {
                    // Other parameter types show the raw value with the unit string joined
                    // directly, with no separator.
                    PdfBuilderDisplayField(
                        label = buildTitle(parameter),
                        value = parameter.value.plus(parameter.parameterType.unit)
                    )
                }
            }
        }
    }

fun getEcgReportPdfWaveformChartLaneSamplesSize(
    speed: Float,
    samplingFrequency: Float,
    pageOrientation: PageOrientation,
): Int {
    val chartWidth = getEcgReportPdfWaveformChartWidthInCentimeters(pageOrientation = pageOrientation)
    val chartHeight = getEcgReportPdfWaveformChartHeightInCentimeters(pageOrientation = pageOrientation)

    // Portrait lanes span the chart width (17 cm) and landscape lanes span the chart height (25.5
    // cm).
    val laneWidth = getLaneWidth(
        chartWidth = chartWidth,
        chartHeight = chartHeight,
        pageOrientation = pageOrientation
    )

    // Portrait at speed 25 and 500 samples per second gives 170 mm / 25 = 6.8, and 6.8 × 500 =
    // 3400 samples.
    return calculateLaneSamplesSize(
        // Cm to millimeters
        laneWidthInMillimeters = laneWidth * 10,
        speed = speed,
        samplingFrequency = samplingFrequency
    )
}

fun getLaneWidth(
    chartWidth: Float,
    chartHeight: Float,
    pageOrientation: PageOrientation,
): Float =
    when (pageOrientation) {
        PageOrientation.PORTRAIT -> chartWidth
        PageOrientation.LANDSCAPE -> chartHeight
    }

fun getEcgReportPdfWaveformChartWidthInCentimeters(
    pageOrientation: PageOrientation
): Float = when (pageOrientation) {
    PageOrientation.PORTRAIT -> 17f
    PageOrientation.LANDSCAPE -> 18f
}

fun getEcgReportPdfWaveformChartHeightInCentimeters(
    pageOrientation: PageOrientation
): Float = when (pageOrientation) {
    PageOrientation.PORTRAIT -> 26f
    PageOrientation.LANDSCAPE -> 25.5f
}

fun calculateLaneSamplesSize(
    laneWidthInMillimeters: Float,
    speed: Float,
    samplingFrequency: Float,
): Int {
    val delta = (laneWidthInMillimeters / speed)
    // ceil rounds a partial sample up, so 6.8 × 333 = 2264.4 becomes 2265. A NaN result, such as
    // zero width with zero speed, makes roundToInt throw.
    return (ceil(delta * samplingFrequency)).roundToInt()
}
