package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {
    /**
     * Because this interface is sealed and serializable, subtypes must be declared in this module
     * and package. Each needs a distinct serial name so decoding can pick the right class.
     */
    @Serializable
    sealed interface HrvChart {
        /**
         * Encoded with the type discriminator "HrvChart.V1". Renaming that value would stop
         * earlier encoded V1 charts from decoding. Every color field is written as a hex string
         * through its serializer.
         */
        @Serializable
        @SerialName(value = "HrvChart.V1")
        class V1(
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
            val lineColor: ColorArgb
        ) : HrvChart

        /**
         * Same fields as V1, plus the waveform samples in data. This shape is identified by its
         * serial name rather than its class name. The name must not change once charts have been
         * encoded.
         */
        @Serializable
        @SerialName(value = "HrvChart.V2")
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
            val data: List<HrvWaveform.V1>
        ) : HrvChart
    }
}
