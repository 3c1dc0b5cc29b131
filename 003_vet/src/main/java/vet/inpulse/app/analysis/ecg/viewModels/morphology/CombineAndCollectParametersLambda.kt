/*
 * Merges the five groups of wave parameters into one EcgMorphologyParameters value and stores it
 * in the manager's parameters holder. Because it implements a five-argument suspend function type,
 * an instance can be passed wherever such a callback is expected.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters

/**
 * Keeps only the manager whose parameters value it replaces, and holds no state of its own between
 * calls.
 */
internal class CombineAndCollectParametersLambda(
    private val manager: EcgMorphologyAnalysisLeadManagerImpl,
) : suspend
(PParameters, QRSParameters, TParameters, OtherDurationParameters, OtherParameters) -> Unit
{
    override suspend operator fun invoke(
        p: PParameters,
        qrs: QRSParameters,
        t: TParameters,
        otherDuration: OtherDurationParameters,
        other: OtherParameters,
    ) {
        val parametersFlow = manager.parameters
        var prevValue: EcgMorphologyParameters
        var nextValue: EcgMorphologyParameters

        // Atomic state update: retry until no concurrent change slipped in between read and write
        do {
            prevValue = parametersFlow.value
            // The arguments are positional, so their order must match the EcgMorphologyParameters
            // constructor: eight durations and intervals, then the P, QRS, Q, R, S and T points,
            // then baseline before peakST, which differs from OtherParameters' own field order.
            nextValue = EcgMorphologyParameters(
                p.duration,
                otherDuration.prInterval,
                otherDuration.prSegment,
                qrs.duration,
                otherDuration.qtInterval,
                otherDuration.qtcInterval,
                otherDuration.stSegment,
                t.duration,

                p.ref,
                p.peak,
                p.amp,

                qrs.ref,

                qrs.q.peak,
                qrs.q.amp,

                qrs.r.peak,
                qrs.r.amp,

                qrs.s.peak,
                qrs.s.amp,

                t.ref,
                t.peak,
                t.amp,

                other.baseline,
                other.peakST,
                other.gapST,
                other.tIntegral,
            )
        } while (!parametersFlow.compareAndSet(prevValue, nextValue))
    }
}
