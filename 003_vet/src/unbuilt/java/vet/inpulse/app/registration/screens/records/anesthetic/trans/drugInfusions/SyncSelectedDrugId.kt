/*
 * Copies the screen's selectedDrugId into the view model's selectedItemId flow, replacing whatever
 * value it held.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlinx.coroutines.flow.update

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugListViewModel

internal fun syncSelectedDrugId(viewModel: DrugListViewModel, screen: DrugsListScreen) {
    viewModel.selectedItemId.update { screen.selectedDrugId }
}
