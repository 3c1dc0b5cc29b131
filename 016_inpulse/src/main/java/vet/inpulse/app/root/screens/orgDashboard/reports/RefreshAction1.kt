/*
 * Adapts the report detail view model's refresh into a no-argument callback; each invocation makes
 * one refresh call.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel

private class RefreshAction1(
    private val viewModel: OrganizationReportDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
