package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface ChartData {

        @Serializable
        sealed interface Labels {
            /**
             * The serial name "V1" is the type discriminator stored in serialized data, so
             * renaming it makes existing data undecodable. Colors.V1 uses the same name without
             * clashing because the two sit in separate sealed hierarchies. This class has no
             * fields, so it serializes as the discriminator alone.
             */
            @Serializable
            @SerialName("V1")
            class V1 : Labels
        }

        /**
         * Every V1 field lacks a default, so input missing any of the colours fails to decode.
         */
        @Serializable
        sealed interface Colors {
            // Chart colours, serialized as hex strings.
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
            ) : Colors
        }
    }

}
