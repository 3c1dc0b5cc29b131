/*
 * Exposes a view model's updateHistogramStep as a one-argument Int function; the step value passes
 * through unchanged on each call.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateHistogramStepFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(step: Int) {
        receiver.updateHistogramStep(step)
    }
}
