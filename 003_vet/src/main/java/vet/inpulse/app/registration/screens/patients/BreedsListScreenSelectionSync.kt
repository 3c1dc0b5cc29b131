/*
 * Copies the screen's selected breed id into the view model's selection flow, replacing whatever
 * value it held.
 */
package vet.inpulse.app.registration.screens.patients

import kotlinx.coroutines.flow.update

import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel

internal fun syncSelectedBreedId(
    viewModel: BreedsListViewModel,
    screen: BreedsListScreen,
) {
    viewModel.selectedItemId.update { screen.selectedBreedId }
}
