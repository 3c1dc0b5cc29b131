package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed so kotlinx.serialization selects the variant by its SerialName; renaming "HrvPage.V2"
 * stops previously encoded pages from decoding.
 */
@Serializable
sealed interface HrvPage: LatexPdfPage {
    // V2 variant of the page: title, footnote, parameters and its chart sections.
    @SerialName("HrvPage.V2")
    @Serializable
    data class V2(
        val title: String,
        val footnote: String,
        val parameters: Parameters.V1,
        val sympatheticChart: SympatheticChart.V1,
        val lorenzChart: LorenzChart.V2,
        val histogramChart: HistogramChart.V2,
        val hrvChart: HrvChart.V2
    ): HrvPage

}
