/*
 * Holds the ST, baseline and T-integral values that the combiner copies.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

data class OtherParameters(
    val peakST: Float,
    val gapST: Float,
    val baseline: Float,
    val tIntegral: Float,
)
