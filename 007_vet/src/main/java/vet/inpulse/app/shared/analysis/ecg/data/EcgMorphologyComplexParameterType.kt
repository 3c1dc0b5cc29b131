/*
 * Names the measured morphology parameters, each with its display unit: mV for amplitudes and
 * levels, ms for durations and intervals, and mV.ms for T_INTEGRAL.
 */
package vet.inpulse.app.shared.analysis.ecg.data

enum class EcgMorphologyComplexParameterType(val unit: String) {
    P_PEAK("mV"),
    P_AMP("mV"),
    P_REF("mV"),
    Q_PEAK("mV"),
    Q_AMP("mV"),
    R_PEAK("mV"),
    R_AMP("mV"),
    S_PEAK("mV"),
    S_AMP("mV"),
    QRS_REF("mV"),
    T_PEAK("mV"),
    T_AMP("mV"),
    T_REF("mV"),
    P_DUR("ms"),
    T_DUR("ms"),
    QRS_DUR("ms"),
    QT_INT("ms"),
    QT_C_INT("ms"),
    ST_SEG("ms"),
    PQ_INT("ms"),
    PQ_SEG("ms"),
    BASELINE("mV"),
    ST_PEAK("mV"),
    ST_GAP("mV"),
    T_INTEGRAL("mV.ms");
}
