/*
 * Exposes the view model's email-change handler as a callback that forwards each typed string to
 * it.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationViewModel

internal fun emailToRegisterChanged(viewModel: OrgNotificationViewModel): (String) -> Unit =
    viewModel::onEmailToRegisterChanged
