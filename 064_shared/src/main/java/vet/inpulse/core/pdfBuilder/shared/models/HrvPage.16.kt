package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface HrvPage : LatexPdfPage {

    @Serializable
    data class V2(
        val header: PageHeader,
        val footer: PageFooter,
        val gaugeText: String,
        val gaugeChart: GaugeChart,
        val rmssdText: String,
        val rmsddChart: RmsddChart,
        val rmssdTableText: String,
        val rmssdTable: RmssdTable,
        val avnnChartText: String,
        val antiStressOptimization: String? = null,
        val antiStressOptimizationText: String? = null,
    ) : HrvPage

    /*
     * Chart comparing sympathetic and parasympathetic activity: its labels,
     * the sympathetic share and the colours of both parts.
     */
    @Serializable
    sealed interface SympatheticChart {
        /**
         * The fixed serial name keeps the type discriminator stable if this class is renamed or
         * moved. The colours are written as hex strings, not raw integers.
         */
        @Serializable
        @SerialName("SympatheticChart.V1")
        data class V1(
            val sympatheticVsParasympatheticLabel: String,
            val sympatheticLabel: String,
            val parasympatheticLabel: String,
            val sympatheticPercentage: Float,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val sympatheticColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val sympatheticTextColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val parasympatheticColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val parasympatheticTextColor: ColorArgb,
        ) : SympatheticChart
    }
}
