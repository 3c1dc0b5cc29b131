/*
 * Collects the view model's onDeleted flow and pops one screen per emission, suspending until the
 * flow completes or the coroutine is cancelled.
 */
package vet.inpulse.app.registration.screens.establishments

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

private suspend fun collectOnDeleted(
    viewModel: EstablishmentProfileViewModel,
    navigator: Navigator,
) {
    viewModel.onDeleted.collect(PopOnDeletedCollector(navigator))
}
