/*
 * Wraps the view model's filter change as a (String) -> Unit callback, passing each text
 * unchanged.
 */
package vet.inpulse.app.registration.screens.patients

import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel

private class BreedsListScreenChangeFilter(
    private val viewModel: BreedsListViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.changeFilter(it)
    }
}
