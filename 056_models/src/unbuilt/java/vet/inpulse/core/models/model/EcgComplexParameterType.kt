/*
 * Lists ECG complex measurement kinds, each giving its unit string through the
 * EcgReportParameterType contract.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class EcgComplexParameterType(override val unit: String) : EcgReportParameterType {

    AMP_P("mV"),
    AMP_Q("mV"),
    AMP_R("mV"),
    AMP_S("mV"),
    AMP_T("mV"),

    REF_P("mV"),
    REF_QRS("mV"),
    REF_T("mV"),

    DUR_P("ms"),
    DUR_T("ms"),
    DUR_QRS("ms"),

    INT_QT("ms"),
    INT_QT_C("ms"),
    SEG_ST("ms"),
    INT_PR("ms"),
    SEG_PR("ms"),

    BASELINE("mV"),
    GAP_ST("mV"),
    /**
     * This is the only entry whose unit combines amplitude and time rather than plain mV or ms.
     */
    INTEGRAL_T("mV.mS")
}
