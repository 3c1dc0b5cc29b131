package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {

    /**
     * Sealed, so kotlinx.serialization resolves each subtype by its serial name without
     * registering it in a serializers module.
     */
    @Serializable
    sealed interface HrvChart {
        /**
         * The serial name, not the class name, is written as the type discriminator, so renaming
         * the class keeps serialized data readable while changing this string does not. Colors are
         * written as hex strings.
         */
        @Serializable
        @SerialName("HrvChart.V1")
        data class V1(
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
        ) : HrvChart
    }
}
