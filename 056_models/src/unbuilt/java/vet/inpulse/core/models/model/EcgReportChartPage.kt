/*
 * Models the chart pages of an ECG report as a sealed hierarchy that kotlinx.serialization can
 * encode and decode polymorphically. Waveform pages share display settings and split into a
 * single-lead MiniHolter variant and a multi-lead Parallel variant. HRV pages instead carry a
 * selection range and an optional histogram step. Each concrete class has a versioned SerialName,
 * which fixes its type discriminator independently of the class name.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.IntRangeSerializer

@Serializable
sealed interface EcgReportChartPage {
    sealed interface Waveform : EcgReportChartPage {
        val waveformIndex: Int
        val initialRelativeIndex: Int
        val gain: Int
        val speed: Float
        val landscape: Boolean
        /**
         * notes defaults to null in both waveform classes, so encoded pages may omit it.
         */
        val notes: String?
        val samplingFrequency: Float

        /**
         * MiniHolter.V1 holds exactly one EcgReportPageLeadData, whereas Parallel.V1 holds a list
         * of them.
         */
        sealed interface MiniHolter : Waveform {
            //region MiniHolter.V1
            @Serializable
            @SerialName("MiniHolter.V1")
            data class V1(
                override val waveformIndex: Int,
                override val initialRelativeIndex: Int,
                override val gain: Int,
                override val speed: Float,
                override val landscape: Boolean,
                override val notes: String? = null,
                override val samplingFrequency: Float,
                val leadData: EcgReportPageLeadData,
            ) : MiniHolter
            //endregion
        }

        sealed interface Parallel : Waveform {
            //region Parallel.V1
            @Serializable
            @SerialName("Parallel.V1")
            data class V1(
                override val waveformIndex: Int,
                override val initialRelativeIndex: Int,
                override val gain: Int,
                override val speed: Float,
                override val landscape: Boolean,
                override val notes: String? = null,
                override val samplingFrequency: Float,
                val leadData: List<EcgReportPageLeadData>,
            ) : Parallel
            //endregion
        }
    }

    sealed interface Hrv : EcgReportChartPage {
        /**
         * selectionRange is encoded through IntRangeSerializer, and histogramStep is nullable with
         * no default value.
         */
        @Serializable
        @SerialName("Hrv.V1")
        data class V1(
            @Serializable(with = IntRangeSerializer::class)
            val selectionRange: IntRange,
            val histogramStep: Int?,
        ) : Hrv
    }
}
