/*
 * Describes, as serializable values, each kind of page an ECG report view can show: a cover page,
 * a page with a histogram step and minimum, mean and maximum heart rates, and waveform pages.
 * Every page carries a Uuid. The two waveform kinds share gain, speed, orientation, interval text
 * and a downsampled sample range through one interface.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.IntRangeSerializer

/**
 * Sealed, so the serializer knows every subtype and tags each encoded page with which one it is.
 */
@Serializable
sealed interface EcgReportViewPage {

    val id: Uuid

    @Serializable
    data class CoverPage(override val id: Uuid) : EcgReportViewPage

    @Serializable
    data class Hrv(
        override val id: Uuid,
        @Serializable(with = IntRangeSerializer::class) val absoluteIndexes: IntRange,
        val histogramStep: Int,
        val orientation: PageOrientation,
        val interval: String,
        val minimumHeartRate: Int,
        val meanHeartRate: Int,
        val maximumHeartRate: Int
    ) : EcgReportViewPage

    @Serializable
    sealed interface Waveform: EcgReportViewPage {

        /**
         * Counted in downsampled sample positions, unlike the absoluteIndexes of Hrv.
         */
        val downSampledAbsoluteIndexes:IntRange
        val gain: EcgGain
        val speed: EcgSpeed
        val orientation: PageOrientation
        val interval: String

        @Serializable
        data class MiniHolter(
            override val id: Uuid,
            val leadName: String,
            @Serializable(with = IntRangeSerializer::class) override val downSampledAbsoluteIndexes: IntRange,
            override val gain: EcgGain,
            override val speed: EcgSpeed,
            override val orientation: PageOrientation,
            override val interval: String,
            val chartLines: Int
        ) : Waveform

        /**
         * Several leads, listed in leadsNames, share one range and one set of display settings.
         */
        @Serializable
        data class Parallel(
            override val id: Uuid,
            val leadsNames: List<String>,
            @Serializable(with = IntRangeSerializer::class) override val downSampledAbsoluteIndexes: IntRange,
            override val gain: EcgGain,
            override val speed: EcgSpeed,
            override val orientation: PageOrientation,
            override val interval: String
        ) : Waveform

    }

}
