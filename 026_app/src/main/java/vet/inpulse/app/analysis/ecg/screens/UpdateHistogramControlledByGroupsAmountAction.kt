/*
 * Adapts the view model into a (Boolean) -> Unit so the histogram's grouping mode can be set
 * through a plain function value.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

internal class UpdateHistogramControlledByGroupsAmountAction(private val receiver: EcgAnalysisHrvViewModel) : (Boolean) -> Unit {
    /**
     * The flag passes through unchanged, and the class holds no state beyond its receiver.
     */
    override fun invoke(controlledByGroupsAmount: Boolean) =
        receiver.updateHistogramControlledByGroupsAmount(controlledByGroupsAmount)
}
