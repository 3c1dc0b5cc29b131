package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {
    /**
     * Sealed, so kotlinx.serialization knows every chart subtype at compile time and can decode
     * them polymorphically.
     */
    @Serializable
    sealed interface HrvChart {
        /**
         * The serial name is the type discriminator written into serialized output, so it must
         * stay fixed even if the class is renamed. Colors travel as hex strings, and each data
         * Pair serializes as an object with first and second.
         */
        @Serializable
        @SerialName("HrvChart.V2")
        class V2(
            val hrvLabel: String,
            val heartRateLabel: String,
            val timeLabel: String,
            val minHeartRate: DisplayField,
            val meanHeartRate: DisplayField,
            val maxHeartRate: DisplayField,
            val initialHeartRate: Float,
            val endHeartRate: Float,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val meanHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val maxHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val lineColor: ColorArgb,
            val data: List<Pair<Float, Float>>
        ) : HrvChart
    }
}
