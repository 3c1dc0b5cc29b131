package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so serialization knows every version for polymorphic decoding.
 */
@Serializable
sealed interface HrvPage : LatexPdfPage {
    /**
     * The serial name is the stored type tag, so renaming the class is harmless but changing this
     * string breaks decoding.
     */
    @Serializable
    @SerialName("HrvPage.V1")
    class V1(
        val title: String,
        val footnote: String,
        val parameters: Parameters.V1,
        val sympatheticChart: SympatheticChart.V1,
        val lorenzChart: LorenzChart.V1,
        val histogramChart: HistogramChart.V1,
        val hrvChart: HrvChart.V1,
        val data: List<Double>,
        val waveformSizes: List<Int>,
        val waveformSamplingFrequencies: List<Double>,
    ) : HrvPage
}
