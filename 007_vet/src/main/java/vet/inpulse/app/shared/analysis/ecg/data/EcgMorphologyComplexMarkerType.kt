/*
 * Lists the waveform boundary markers, whose order values run 0 to 5 from P to T.
 */
package vet.inpulse.app.shared.analysis.ecg.data

enum class EcgMorphologyComplexMarkerType(val order: Int) {
    P_INIT(0),
    P_END(1),
    QRS_INIT(2),
    QRS_END(3),
    T_INIT(4),
    T_END(5)
}
