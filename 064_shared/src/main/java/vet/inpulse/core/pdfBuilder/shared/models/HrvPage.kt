package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.HrvPoint

// HRV report page. Its V1 variant holds the page title, footnote, charts, point data and
// waveform figures.
@Serializable
sealed interface HrvPage : LatexPdfPage {
    /**
     * The serial name "HrvPage.V1" is the type discriminator in serialized pages, so changing it
     * stops existing payloads from decoding as this class.
     */
    @Serializable
    @SerialName("HrvPage.V1")
    data class V1(
        override val title: String,
        val footnote: String,
        val parameters: Parameters.V1,
        val sympatheticChart: SympatheticChart.V1,
        val lorenzChart: LorenzChart.V1,
        val histogramChart: HistogramChart.V1,
        val hrvChart: HrvChart.V1,
        val data: List<List<HrvPoint>>,
        val waveformSizes: List<Int>,
        val waveformSamplingFrequencies: List<Float>
    ) : HrvPage
}
