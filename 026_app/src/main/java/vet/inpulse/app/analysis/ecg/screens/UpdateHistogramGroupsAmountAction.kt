/*
 * Wraps the view model as an (Int) -> Unit that forwards a histogram groups amount.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

internal class UpdateHistogramGroupsAmountAction(private val receiver: EcgAnalysisHrvViewModel) : (Int) -> Unit {
    /**
     * The Int is passed on as given, with no range check here.
     */
    override fun invoke(groupsAmount: Int) = receiver.updateHistogramGroupsAmount(groupsAmount)
}
