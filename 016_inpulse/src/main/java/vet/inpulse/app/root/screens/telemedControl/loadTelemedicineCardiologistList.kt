/*
 * Starts a load of the cardiologist list by calling the view model's adapter.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistListViewModel

private fun loadTelemedicineCardiologistList(viewModel: TelemedicineCardiologistListViewModel) {
    viewModel.adapter.loadData()
}
