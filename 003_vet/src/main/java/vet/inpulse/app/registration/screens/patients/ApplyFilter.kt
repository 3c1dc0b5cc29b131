/*
 * Passes the chosen set of patient filters straight to the list view model's changeFilter, adding
 * nothing.
 */
package vet.inpulse.app.registration.screens.patients

import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel

private fun applyFilter(viewModel: PatientListViewModel, filters: Set<PatientFilter>) =
    viewModel.changeFilter(filters)
