/*
 * Wraps the report detail view model's changeQuery call as a String-taking function value, passing
 * each query through unchanged.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel

private class ChangeQueryAction(
    private val viewModel: OrganizationReportDetailViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.changeQuery(query)
    }
}
