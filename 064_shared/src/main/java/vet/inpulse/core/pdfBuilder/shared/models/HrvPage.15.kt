package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.LorenzPoint
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

// The LorenzChart V2 variant holds the Lorenz labels, the two colours and the plotted points.
@Serializable
sealed interface HrvPage : LatexPdfPage {

    /**
     * Sealed, so kotlinx.serialization finds each variant by its tag without manual registration.
     */
    @Serializable
    sealed interface LorenzChart {
        /**
         * The "LorenzChart.V2" tag is written into serialized output, so changing it stops
         * already-serialized data from decoding. Colours serialize as hex strings.
         */
        @Serializable
        @SerialName("LorenzChart.V2")
        data class V2(
            val lorenzLabel: String,
            val rrNLabel: String,
            val rrNPlus1Label: String,
            @Serializable(ColorArgbAsHexStringSerializer::class) val majorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class) val pointColor: ColorArgb,
            val data: List<LorenzPoint>,
        ) : LorenzChart
    }
}
