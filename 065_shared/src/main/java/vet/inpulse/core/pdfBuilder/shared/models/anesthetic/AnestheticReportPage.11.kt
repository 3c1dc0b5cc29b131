package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

/**
 * Sealed, so kotlinx.serialization knows every subtype at compile time and picks one by its serial
 * name.
 */
@Serializable
sealed interface AnestheticReportPage {
    @Serializable
    sealed interface ChartData {


        /**
         * Colors for each data series and line of the chart.
         * Each serialized as a hex string.
         */
        @Serializable
        sealed interface Colors {
            /**
             * The "V1" serial name is the type discriminator stored with the data, so renaming the
             * class keeps the format. Every field is required with no default, so decoding fails
             * if any key is missing; change the layout by adding a new subtype rather than editing
             * this one.
             */
            @Serializable
            @SerialName("V1")
            data class V1(
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val hrv: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val nibp: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val spo2: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val drug: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val continuousDrug: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val temperature: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val etco2: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val respRate: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val gridLine: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val eventLine: ColorArgb,
                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val eventLabel: ColorArgb,
            ) : Colors {
            }
        }
    }
}
