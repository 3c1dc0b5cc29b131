/*
 * Turns stored ECG report models into the display models that the LaTeX PDF pages consume.
 * Parameter lists become label/value DisplayField rows, and T-wave polarity and symmetry rows are
 * dropped when no meaningful choice was made. The versioned waveform chart pages unpack their lead
 * data and settings, then hand off to the list-based builders. Those builders wrap the Int colors
 * in ColorArgb and, for the Miniholter layout, split one long lead into lanes. The caller supplies
 * all label and T-value wording through lambdas.
 */
package vet.inpulse.core.pdfBuilder.shared.utils

import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport
import vet.inpulse.core.pdfBuilder.shared.models.DisplayField
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.ColorArgb

/**
 * mapNotNull keeps the input order and omits every parameter whose branch yields null. For
 * example, [Custom, T_POLARITY set to IRRELEVANT] produces a single field.
 */
fun List<EcgReportParameter>.toLatexParameterItems(
    buildTitle: (EcgReportParameter) -> String,
    buildTPolarityValue: (TPolarityEcgReport) -> String,
    buildTSymmetryValue: (TSymmetryEcgReport) -> String,
): List<DisplayField> = mapNotNull { parameter ->
    when (parameter) {
        is EcgReportParameter.V1.Custom -> {
            // Custom parameters carry their own label text, so buildTitle is not called and no
            // unit is appended.
            DisplayField(
                label = parameter.name,
                value = parameter.value,
            )
        }

        is EcgReportParameter.V1.Complex -> {
            // Value and unit are concatenated with no separator added, so any spacing has to come
            // from the unit string itself.
            DisplayField(
                label = buildTitle(parameter),
                value = parameter.value + parameter.parameterType.unit,
            )
        }

        is EcgReportParameter.V1.Other -> {
            when (parameter.parameterType) {
                OtherEcgReportParameterType.T_POLARITY -> {
                    // A value that fails to parse falls back to NOT_SELECTED, so the row is hidden
                    // rather than causing an error.
                    when (val polarity = TPolarityEcgReport.parseOrNull(parameter.value) ?: TPolarityEcgReport.NOT_SELECTED) {
                        TPolarityEcgReport.POSITIVE,
                        TPolarityEcgReport.NEGATIVE,
                        TPolarityEcgReport.BIPHASIC,
                        -> {
                            DisplayField(
                                label = buildTitle(parameter),
                                value = buildTPolarityValue(
                                    polarity,
                                ),
                            )
                        }

                        // Returning null here removes the row through the enclosing mapNotNull.
                        TPolarityEcgReport.IRRELEVANT, TPolarityEcgReport.NOT_SELECTED -> {
                            null
                        }
                    }
                }

                OtherEcgReportParameterType.T_SYMMETRY -> {
                    // Mirrors the polarity handling: unparsable values count as NOT_SELECTED and
                    // are hidden.
                    when (val symmetry = TSymmetryEcgReport.parseOrNull(parameter.value) ?: TSymmetryEcgReport.NOT_SELECTED) {
                        TSymmetryEcgReport.SYMMETRIC, TSymmetryEcgReport.ASYMMETRIC -> {
                            DisplayField(
                                label = buildTitle(parameter),
                                value = buildTSymmetryValue(
                                    symmetry,
                                ),
                            )
                        }

                        TSymmetryEcgReport.IRRELEVANT, TSymmetryEcgReport.NOT_SELECTED -> {
                            null
                        }
                    }
                }

                else -> {
                    // Other parameter types are formatted the same way as Complex ones, as the raw
                    // value followed by its unit.
                    DisplayField(
                        label = buildTitle(parameter),
                        value = parameter.value + parameter.parameterType.unit,
                    )
                }
            }
        }
    }
}

/**
 * Every lead must have non-null data, because the !! below throws a NullPointerException on the
 * first lead missing it. The data and name lists are both built from leadData in the same order,
 * so they stay index-aligned.
 */
fun EcgReportChartPage.Waveform.Parallel.toParallelWaveformChart(
    title: String,
    footnote: String,
    waveformSeparatorIndexes: List<Int>,
    majorGridColor: Int,
    minorGridColor: Int,
    signalColor: Int,
    waveformSeparatorColor: Int,
): WaveformChartPage = when (this) {
    is EcgReportChartPage.Waveform.Parallel.V1 -> {
        leadData.map {
            it.data!!
        }.toParallelWaveformChart(
            title = title,
            footnote = footnote,
            leadNames = this.leadData.map {
                it.leadName
            },
            speed = speed,
            gain = gain.toFloat(),
            samplingFrequency = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            pageOrientation = landscape.getPageOrientation(),
            majorGridColor = majorGridColor,
            minorGridColor = minorGridColor,
            signalColor = signalColor,
            waveformSeparatorColor = waveformSeparatorColor,
        )
    }
}

fun EcgReportChartPage.Waveform.MiniHolter.toMiniholterWaveformChart(
    title: String,
    footnote: String,
    waveformSeparatorIndexes: List<Int>,
    majorGridColor: Int,
    minorGridColor: Int,
    signalColor: Int,
    waveformSeparatorColor: Int,
): WaveformChartPage = when (this) {
    is EcgReportChartPage.Waveform.MiniHolter.V1 -> {
        // The single lead's data must be non-null or the !! throws. Landscape allows 6 lanes and
        // portrait allows 9.
        leadData.data!!.toMiniholterWaveformChart(
            title = title,
            footnote = footnote,
            leadName = this.leadData.leadName,
            speed = speed,
            gain = gain.toFloat(),
            samplingFrequency = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            pageOrientation = landscape.getPageOrientation(),
            chartLines = if (landscape) {
                // if chart is in landscape mode there is less space then in portrait mode, 6 is max for Miniholter in this mode
                6
            } else {
                9
            },
            majorGridColor = majorGridColor,
            minorGridColor = minorGridColor,
            signalColor = signalColor,
            waveformSeparatorColor = waveformSeparatorColor,
        )
    }
}

/**
 * Lanes are made by chunking the samples into pieces of size / chartLines, using integer division.
 * With 9000 samples and 9 lines, this gives 9 lanes of 1000 samples each. With 9005 samples, it
 * gives 10 lanes, the last holding 5 samples. If there are fewer samples than chartLines, the
 * chunk size is 0 and chunked throws IllegalArgumentException. A chartLines of 0 throws
 * ArithmeticException.
 */
fun List<Float>.toMiniholterWaveformChart(
    title: String,
    footnote: String,
    leadName: String,
    speed: Float,
    gain: Float,
    samplingFrequency: Float,
    waveformSeparatorIndexes: List<Int>,
    chartLines: Int,
    pageOrientation: PageOrientation,
    majorGridColor: Int,
    minorGridColor: Int,
    signalColor: Int,
    waveformSeparatorColor: Int,
): WaveformChartPage = WaveformChartPage.Miniholter.V1(
    title = title,
    footnote = footnote,
    pageOrientation = pageOrientation,
    speed = speed,
    gain = gain,
    samplingFrequency = samplingFrequency,
    waveformSeparatorIndexes = waveformSeparatorIndexes,
    majorGridColor = ColorArgb(majorGridColor),
    minorGridColor = ColorArgb(minorGridColor),
    signalColor = ColorArgb(signalColor),
    waveformSeparatorColor = ColorArgb(waveformSeparatorColor),
    leadName = leadName,
    leadLaneData = chunked(
        size = size / chartLines,
    ).map {
        // Each chunk becomes one lane's LeadData, in sample order.
        WaveformChartPage.LeadData(
            data = it,
        )
    },
)

/**
 * Each inner list becomes one lead, matched to leadNames by position. The lengths of the two lists
 * are not checked against each other.
 */
fun List<List<Float>>.toParallelWaveformChart(
    title: String,
    footnote: String,
    leadNames: List<String>,
    speed: Float,
    gain: Float,
    samplingFrequency: Float,
    waveformSeparatorIndexes: List<Int>,
    pageOrientation: PageOrientation,
    majorGridColor: Int,
    minorGridColor: Int,
    signalColor: Int,
    waveformSeparatorColor: Int,
): WaveformChartPage = WaveformChartPage.Parallel.V1(
    title = title,
    footnote = footnote,
    pageOrientation = pageOrientation,
    speed = speed,
    gain = gain,
    samplingFrequency = samplingFrequency,
    waveformSeparatorIndexes = waveformSeparatorIndexes,
    leadNames = leadNames,
    majorGridColor = ColorArgb(majorGridColor),
    minorGridColor = ColorArgb(minorGridColor),
    signalColor = ColorArgb(signalColor),
    waveformSeparatorColor = ColorArgb(waveformSeparatorColor),
    leadsData = map { signalData ->
        WaveformChartPage.LeadData(
            data = signalData,
        )
    },
)

/**
 * The stored landscape flag maps true to LANDSCAPE and false to PORTRAIT.
 */
private fun Boolean.getPageOrientation(): PageOrientation = if (this) {
    PageOrientation.LANDSCAPE
} else {
    PageOrientation.PORTRAIT
}

/**
 * Picks which chart dimension a lane spans. For an 18 × 25 cm chart, this returns 18 in portrait
 * and 25 in landscape.
 */
fun getLaneWidthInCentimeters(
    chartWidthInCentimeters: Float,
    chartHeightInCentimeters: Float,
    pageOrientation: PageOrientation,
): Float = when (pageOrientation) {
    PageOrientation.PORTRAIT -> chartWidthInCentimeters
    PageOrientation.LANDSCAPE -> chartHeightInCentimeters
}
