/*
 * Starts loading drug data by delegating to the view model adapter's loadData.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugListViewModel

internal fun loadDrugsData(viewModel: DrugListViewModel) {
    viewModel.adapter.loadData()
}
