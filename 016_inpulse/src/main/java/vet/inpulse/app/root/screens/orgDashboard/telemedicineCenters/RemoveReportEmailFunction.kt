/*
 * Exposes the view model's removeReportEmail as a (String) -> Unit value that passes each email
 * through unchanged.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel

private class RemoveReportEmailFunction(
    private val viewModel: OrgTelemedicineCenterDetailViewModel
) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.removeReportEmail(email)
    }
}
