/*
 * Turns the view model's filter change into a plain string callback.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianListViewModel

/**
 * The bound reference keeps this viewModel instance and forwards each string to changeFilter.
 */
fun changeFilterReference(viewModel: VeterinarianListViewModel): (String) -> Unit = viewModel::changeFilter
