/*
 * Groups the PR, QT, QTc and ST timings that the combiner copies.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

data class OtherDurationParameters(
    val prInterval: Float,
    val prSegment: Float,
    val qtInterval: Float,
    val qtcInterval: Float,
    val stSegment: Float
)
