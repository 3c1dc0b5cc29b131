/*
 * Models an ECG report's chart pages as a sealed, serializable hierarchy: waveform pages
 * (MiniHolter with one lead's data, Parallel with a list of leads) and Hrv pages. Each concrete
 * page is a V1 data class whose SerialName becomes the type discriminator in kotlinx.serialization
 * polymorphic output. Each id defaults to a fresh random Uuid and is written as a string.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.IntRangeSerializer
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
sealed interface EcgReportChartPage {
    /**
     * When no id is given, the V1 constructors draw a random one, so two pages with otherwise
     * identical values are not equal.
     */
    val id: Uuid

    sealed interface Waveform : EcgReportChartPage {
        val waveformIndex: Int
        val initialRelativeIndex: Int
        val gain: Int
        val speed: Float
        val landscape: Boolean
        val notes: String?
        val samplingFrequency: Float

        sealed interface MiniHolter : Waveform {
            /**
             * This SerialName text is written on encode and matched on decode, so renaming it
             * stops earlier encoded data from decoding into this class.
             */
            @Serializable
            @SerialName("MiniHolter.V1")
            data class V1(
                @Serializable(with = UuidAsStringSerializer::class)
                override val id: Uuid = Uuid.random(),
                override val waveformIndex: Int,
                override val initialRelativeIndex: Int,
                override val gain: Int,
                override val speed: Float,
                override val landscape: Boolean,
                override val notes: String? = null,
                override val samplingFrequency: Float,
                val leadData: EcgReportPageLeadData,
            ): MiniHolter
        }

        /**
         * Same fields as MiniHolter, except that leadData is a list.
         */
        sealed interface Parallel : Waveform {
            @Serializable
            @SerialName("Parallel.V1")
            data class V1(
                @Serializable(with = UuidAsStringSerializer::class)
                override val id: Uuid = Uuid.random(),
                override val waveformIndex: Int,
                override val initialRelativeIndex: Int,
                override val gain: Int,
                override val speed: Float,
                override val landscape: Boolean,
                override val notes: String? = null,
                override val samplingFrequency: Float,
                val leadData: List<EcgReportPageLeadData>,
            ): Parallel
        }
    }

    sealed interface Hrv : EcgReportChartPage {
        /**
         * selectionRange needs IntRangeSerializer because kotlinx.serialization has no built-in
         * serializer for IntRange.
         */
        @Serializable
        @SerialName("Hrv.V1")
        data class V1(
            @Serializable(with = UuidAsStringSerializer::class)
            override val id: Uuid = Uuid.random(),
            @Serializable(with = IntRangeSerializer::class)
            val selectionRange: IntRange,
            val histogramStep: Int?,
        ): Hrv
    }
}
