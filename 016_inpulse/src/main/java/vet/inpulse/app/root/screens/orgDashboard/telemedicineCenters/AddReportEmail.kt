/*
 * Wraps the view model's report-email adder as a no-argument callback bound to that instance.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationViewModel

internal fun addReportEmailAction(viewModel: OrgNotificationViewModel): () -> Unit =
    viewModel::addReportEmail
