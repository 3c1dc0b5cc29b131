package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming or removing a constant breaks previously stored or
 * transmitted reports. The unit string is not part of the serial form.
 */
@Serializable
enum class EcgComplexParameterType(override val unit: String) : EcgReportParameterType {
    /**
     * Amplitude of P wave. Distance between baseline and R.P. of P wave.
     */
    AMP_P("mV"),

    /**
     * Amplitude of Q wave. Distance between baseline and R.P. of Q wave.
     */
    AMP_Q("mV"),

    /**
     * Amplitude of R wave. Distance between baseline and R.P. of R wave.
     */
    AMP_R("mV"),

    /**
     * Amplitude of S wave. Distance between baseline and R.P. of S wave.
     */
    AMP_S("mV"),

    /**
     * Amplitude of T wave. Distance between baseline and R.P. of T wave.
     */
    AMP_T("mV"),

    /**
     * Refraction period of P wave.
     */
    REF_P("mV"),

    /**
     * Refraction period of QRS wave.
     */
    REF_QRS("mV"),

    /**
     * Refraction period of T wave.
     */
    REF_T("mV"),

    /**
     * Duration of P wave.
     */
    DUR_P("ms"),

    /**
     * Duration of T wave.
     */
    DUR_T("ms"),

    /**
     * Duration of QRS complex.
     */
    DUR_QRS("ms"),

    /**
     * Duration of QT interval from Q point to the end of T wave.
     */
    INT_QT("ms"),

    /**
     * Duration of QT interval from Q point to the end of T wave corrected by heart rate.
     */
    INT_QT_C("ms"),

    /**
     * Duration of ST segment.
     */
    SEG_ST("ms"),

    /**
     * Duration of PR interval.
     */
    INT_PR("ms"),


    /**
     * Duration of PR segment.
     */
    SEG_PR("ms"),

    /**
     * Baseline wander of ECG.
     */
    BASELINE("mV"),

    /**
     * Isoelectric difference between reference point on baseline and S.P. in the T wave.
     */
    GAP_ST("mV"),

    /**
     * Integral of T wave.
     */
    INTEGRAL_T("mV.mS")
}
