package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.HrvPoint

@Serializable
sealed interface HrvPage : LatexPdfPage {

    @Serializable
    sealed interface HrvChart{

        @Serializable
        sealed interface HrvWaveform {

            /**
             * This serial name is written as the type discriminator, so renaming it stops
             * previously encoded waveforms from decoding.
             */
            @Serializable
            @SerialName("HrvChart.HrvWaveform.V1")
            data class V1(
                val data: List<HrvPoint>,
                val samplingFrequency : Float,
                val absoluteFirstIndex : Int
            ) : HrvWaveform

        }

    }

    @Serializable
    sealed interface HistogramChart {

    }
}
