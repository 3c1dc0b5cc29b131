/*
 * Binds a view model into a function taking an EcgLead; invoking it passes the lead unchanged to
 * setSelectedLead and returns Unit.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.core.models.model.EcgLead

private class SetSelectedLeadFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<EcgLead, Unit>, Function<Unit> {
    public override operator fun invoke(lead: EcgLead) {
        receiver.setSelectedLead(lead)
    }
}
