/*
 * Suspends while the clinics list view model's adapter runs loadData, so call it from a coroutine.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineClinicsListViewModel

internal suspend fun reloadClinics(viewModel: TelemedicineClinicsListViewModel) {
    viewModel.adapter.loadData()
}
