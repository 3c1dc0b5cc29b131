package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks stored reports. An empty unit marks a
 * dimensionless value such as T_SYMMETRY or T_POLARITY.
 */
@Serializable
enum class OtherEcgReportParameterType(override val unit: String) : EcgReportParameterType {
    /**
     * Minimum HR at analyzed period of time.
     */
    HR_MINIMUM("bpm"),

    /**
     * Mean HR at analyzed period of time.
     */
    HR_MEAN("bpm"),

    /**
     * Maximum HR at analyzed period of time.
     */
    HR_MAXIMUM("bpm"),


    /**
     * P axis represents vectorial projection on the frontal plane of P vector in relation
     * to the zero point (0). Measured in electrical angular degrees.
     */
    P_AXIS("°"),

    /**
     * QRS axis represents vectorial projection on the frontal plane of QRS vector in
     * relation to the zero point (0). Measured in electrical angular degrees.
     */
    QRS_AXIS("°"),

    /**
     * T wave symmetry index (T-d/T-a).
     */
    T_SYMMETRY(""),


    /**
     * T polarity. Depends on ratio between positive and negative lobe of T wave.
     */
    T_POLARITY("")
}
