/*
 * Wraps a view model as a function of HrvTab; each call forwards the chosen tab to selectTab and
 * returns nothing.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab

private class SelectTabFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<HrvTab, Unit>, Function<Unit> {
    public override operator fun invoke(tab: HrvTab) {
        receiver.selectTab(tab)
    }
}
