package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {

    /**
     * Sealed so kotlinx.serialization picks the variant by serial name; V1 is encoded as
     * "HistogramChart.V1", so renaming it breaks decoding of data written earlier.
     */
    @Serializable
    sealed interface HistogramChart {

        // Histogram chart variant holding the labels, step and colours.
        @Serializable
        @SerialName("HistogramChart.V1")
        data class V1(
            val histogramLabel: String,
            val bpmLabel: String,
            val step: Float,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val barColor: ColorArgb,
        ) : HistogramChart
    }
}
