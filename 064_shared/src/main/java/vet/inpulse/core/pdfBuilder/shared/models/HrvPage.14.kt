package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {
    @Serializable
    sealed interface LorenzChart {
        /**
         * Decoding matches the tag "LorenzChart.V1", not the class name, so changing that tag
         * breaks existing data. Colors are encoded as hex strings.
         */
        @Serializable
        @SerialName("LorenzChart.V1")
        data class V1(
            val lorenzLabel: String,
            val rrNLabel: String,
            val rrNPlus1Label: String,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val pointColor: ColorArgb,
        ) : LorenzChart
    }
}
