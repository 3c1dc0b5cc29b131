/*
 * Pops the current screen whenever the view model's onDeleted flow emits; the Nothing return type
 * means collection never ends normally, only by cancellation.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal suspend fun observeDeleted(
    viewModel: VeterinarianProfileViewModel,
    navigator: Navigator,
): Nothing = viewModel.onDeleted.collect(
    collector = PopOnDeletedCollector(
        navigator = navigator,
    ),
)
