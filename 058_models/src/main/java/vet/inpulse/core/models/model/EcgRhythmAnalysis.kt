/*
 * Holds the serializable result of an ECG rhythm analysis as a versioned sealed interface, where
 * each top-level version carries a list of per-analysis elements that are versioned too. The
 * SerialName tags "V1" and "V2" are the polymorphic type names, so stored data decodes back into
 * the matching class.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ListIntRangeSerializer

@Serializable
sealed interface EcgRhythmAnalysis {

    @Serializable
    @SerialName("V1")
    data class V1(
        val list: List<Element>,
    ) : EcgRhythmAnalysis

    /**
     * Unlike V1, this version also stores R indexes and the calculation lead at the top level.
     */
    @Serializable
    @SerialName("V2")
    data class V2(
        val rIndexes: List<List<Int>>,
        val calculusLead: EcgLead,
        val list: List<Element>,
    ) : EcgRhythmAnalysis

    @Serializable
    sealed interface Element {

        /**
         * Removed regions are encoded through ListIntRangeSerializer.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val analysisNumber: Int,
            val rIndexes: List<List<Int>>,
            val meanFrequency: Float,
            val minFrequency: Float,
            val maxFrequency: Float,
            val selectedLeads: List<EcgLead>,
            @Serializable(with = ListIntRangeSerializer::class)
            val removedRegions: List<IntRange>,
        ) : Element

        /**
         * Replaces removed regions with selected absolute index ranges, and also records the
         * calculation lead, the configuration and the histogram settings.
         */
        @Serializable
        @SerialName("V2")
        data class V2(
            val analysisNumber: Int,
            val rIndexes: List<List<Int>>,
            @Serializable(with = ListIntRangeSerializer::class)
            val selectionAbsoluteIndexes: List<IntRange>,
            val calculusLead: EcgLead,
            val meanFrequency: Float,
            val minFrequency: Float,
            val maxFrequency: Float,
            val configuration: HrvAnalysisConfiguration,
            val histogram: HrvHistogramConfiguration,
        ) : Element
    }
}
