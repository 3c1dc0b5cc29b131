/*
 * Enumerates the morphology managing states: one per parameter group, the T integral and each
 * complex axis.
 */
package vet.inpulse.app.shared.analysis.ecg.data

enum class EcgMorphologyManagingState {
    PARAMETER_DURATION,
    PARAMETER_AMP_P,
    PARAMETER_AMP_QRS,
    PARAMETER_AMP_T,
    PARAMETER_GAP_ST,
    INTEGRAL_T,
    COMPLEX_AXIS_QRS,
    COMPLEX_AXIS_P
}
