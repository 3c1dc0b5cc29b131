/*
 * Holds one ECG complex's durations, intervals, segments, reference levels, peaks and amplitudes
 * as floats, and turns a subset of them into typed EcgComplexParameter entries.
 * toEcgComplexParameterList is the only conversion to the core model, and empty() gives an
 * instance with every field set to 0f.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgComplexParameter
import vet.inpulse.core.models.model.EcgComplexParameterType

/**
 * An immutable holder for 25 Float fields; the class checks no ranges, units or ordering between
 * them, so any consistency between fields must come from whoever builds it.
 */
data class EcgMorphologyParameters(
    val pDuration: Float,
    val pqInterval: Float,
    val pqSegment: Float,
    val qrsDuration: Float,
    val qtInterval: Float,
    val qtcInterval: Float,
    val stSegment: Float,
    val tDuration: Float,

    val pRef: Float,
    val pPeak: Float,
    val pAmp: Float,

    val qrsRef: Float,
    val qPeak: Float,
    val qAmp: Float,
    val rPeak: Float,
    val rAmp: Float,
    val sPeak: Float,
    val sAmp: Float,

    val tRef: Float,
    val tPeak: Float,
    val tAmp: Float,

    val baseline:Float,
    val stPeak: Float,
    val stGap: Float,
    val tIntegral: Float
) {
    /**
     * Builds a new 19-element list in a fixed order: amplitudes, then references, durations,
     * intervals and segments, then baseline, ST gap and T integral. The six peak fields (pPeak,
     * qPeak, rPeak, sPeak, tPeak, stPeak) are not emitted, so users of the list never see them.
     */
    fun toEcgComplexParameterList(): List<EcgComplexParameter> {
        // pqInterval and pqSegment go out under the INT_PR and SEG_PR types. A field added to the
        // class is not added here on its own, because every entry must be listed by hand.
        return listOf(
            EcgComplexParameter(
                type = EcgComplexParameterType.AMP_P ,
                value = pAmp,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.AMP_Q,
                value = qAmp,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.AMP_R,
                value = rAmp,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.AMP_S,
                value = sAmp,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.AMP_T,
                value = tAmp,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.REF_P,
                value = pRef,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.REF_QRS,
                value = qrsRef,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.REF_T,
                value = tRef,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.DUR_P,
                value = pDuration,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.DUR_T,
                value = tDuration,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.DUR_QRS,
                value = qrsDuration,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.INT_QT,
                value = qtInterval,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.INT_QT_C,
                value = qtcInterval,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.SEG_ST,
                value = stSegment,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.INT_PR,
                value = pqInterval,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.SEG_PR,
                value = pqSegment,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.BASELINE,
                value = baseline,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.GAP_ST,
                value = stGap,
            ),
            EcgComplexParameter(
                type = EcgComplexParameterType.INTEGRAL_T,
                value = tIntegral,
            ),
        )
    }

    companion object {
        /**
         * Returns a fresh instance with all 25 fields at 0f, so its parameter list still has 19
         * entries, each with value 0f, rather than being empty.
         */
        @Suppress("MagicNumber")
        fun empty() = EcgMorphologyParameters(
            pDuration = 0f,
            pqInterval = 0f,
            pqSegment = 0f,
            qrsDuration = 0f,
            qtInterval = 0f,
            qtcInterval = 0f,
            stSegment = 0f,
            tDuration = 0f,

            pRef = 0f,
            pPeak = 0f,
            pAmp = 0f,

            qrsRef = 0f,
            qPeak = 0f,
            qAmp = 0f,
            rPeak = 0f,
            rAmp = 0f,
            sPeak = 0f,
            sAmp = 0f,

            tRef = 0f,
            tPeak = 0f,
            tAmp = 0f,

            baseline = 0f,
            stPeak = 0f,
            stGap = 0f,
            tIntegral = 0f
        )
    }
}
