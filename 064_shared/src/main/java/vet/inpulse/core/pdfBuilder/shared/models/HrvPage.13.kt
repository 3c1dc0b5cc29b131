package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {

    /**
     * Sealed, so serialization knows every subtype.
     */
    @Serializable
    sealed interface HistogramChart {
        /**
         * The serial name is the type discriminator in encoded data, so it stays fixed when the
         * class is renamed; colours are encoded as hex strings.
         */
        @Serializable
        @SerialName("HistogramChart.V2")
        data class V2(
            val histogramLabel: String,
            val bpmLabel: String,
            val step: Int,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val barColor: ColorArgb,
            val data: HistogramData,
        ) : HistogramChart

    }
}
