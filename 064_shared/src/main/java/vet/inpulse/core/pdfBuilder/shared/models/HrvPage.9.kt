package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

/**
 * Subtypes must sit in this module and package, and each is encoded under its own serial name.
 */
@Serializable
public sealed interface HrvPage : LatexPdfPage {

    /**
     * Sealed so the serializer can pick the subclass from the serial name written with it, such as
     * "HrvChart.V2". Renaming that name, or adding required fields to V2, stops earlier encoded
     * charts from decoding, so a new layout belongs in a new subclass.
     */
    @Serializable
    public sealed interface HrvChart {

        // Holds the labels, heart-rate fields, colours and waveform data of an HRV chart.
        @Serializable
        @SerialName("HrvChart.V2")
        public data class V2(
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
