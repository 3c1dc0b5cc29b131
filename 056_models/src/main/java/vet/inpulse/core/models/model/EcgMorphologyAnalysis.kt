/*
 * Holds versioned, serializable results of ECG morphology analysis: a top-level V1 wraps a list of
 * per-analysis elements, each with its own V1 variant.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.IntRangeSerializer

@Serializable
sealed interface EcgMorphologyAnalysis{

    /**
     * The "V1" serial name is the type tag written when this is serialized through the sealed
     * interface.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val list: List<Element>,
    ) : EcgMorphologyAnalysis

    @Serializable
    sealed interface Element {

        val analysisNumber: Int

        @Serializable
        @SerialName("V1")
        data class V1(
            override val analysisNumber: Int,
            val waveformIndex: Int,
            @Serializable(IntRangeSerializer::class)
            val selectionRange: IntRange,
            val averaged: Boolean,
            val ecgComplexes: List<EcgComplex>,
            val axisAnalysis: EcgComplexAxisAnalysis?,
        ) : Element

    }

}
