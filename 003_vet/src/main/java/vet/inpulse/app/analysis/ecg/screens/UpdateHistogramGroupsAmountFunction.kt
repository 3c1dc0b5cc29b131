/*
 * Wraps a view model as an Int callback; the groups amount is forwarded to
 * updateHistogramGroupsAmount as it is, with no range check here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateHistogramGroupsAmountFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(groupsAmount: Int) {
        receiver.updateHistogramGroupsAmount(groupsAmount)
    }
}
