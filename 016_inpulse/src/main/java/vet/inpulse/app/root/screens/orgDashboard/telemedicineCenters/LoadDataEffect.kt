/*
 * Suspending wrapper that asks the view model to load its data on each call.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel

private suspend fun loadDataEffect(viewModel: OrgTelemedicineCenterDetailViewModel) {
    viewModel.loadData()
}
