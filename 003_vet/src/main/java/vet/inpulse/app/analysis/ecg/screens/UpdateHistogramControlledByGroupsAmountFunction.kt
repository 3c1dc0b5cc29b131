/*
 * Adapts a view model into a Boolean callback; every call hands the controlledByGroupsAmount flag
 * to updateHistogramControlledByGroupsAmount, with no filtering or state kept here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateHistogramControlledByGroupsAmountFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Boolean, Unit>, Function<Unit> {
    public override operator fun invoke(controlledByGroupsAmount: Boolean) {
        receiver.updateHistogramControlledByGroupsAmount(controlledByGroupsAmount)
    }
}
