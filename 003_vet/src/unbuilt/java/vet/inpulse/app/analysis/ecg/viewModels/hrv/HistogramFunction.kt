/*
 * Builds a heart-rate histogram from the RR intervals of all waveforms pooled together. Bins are
 * set either by a number of groups or by a step width, depending on the flag.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.utils.toHistogramInBpmByAmount
import vet.inpulse.core.models.utils.toHistogramInBpmByStep

class HistogramFunction {
    suspend operator fun invoke(newRR: List<List<Float>>, controlledByGroupsAmount: Boolean, groupsAmount: Int, step: Int): HistogramData {
        // Flattening drops waveform boundaries, so intervals from every waveform fall into one
        // shared histogram.
        val rrListFlat = newRR.flatten()
        // Only one of groupsAmount and step is used for each call; the other argument is ignored.
        val newHistogram = if (controlledByGroupsAmount) {
            toHistogramInBpmByAmount(
                rrListFlat,
                amount = groupsAmount
            )
        } else {
            toHistogramInBpmByStep(
                rrListFlat,
                step = step
            )
        }
        return newHistogram
    }
}
