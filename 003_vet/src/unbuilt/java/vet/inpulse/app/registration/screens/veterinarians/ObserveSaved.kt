/*
 * Hands each id emitted by the view model's onSaved flow to a VeterinarianPickedCollector, which
 * publishes a picked event and leaves the screen; with a Nothing return, it runs until cancelled.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal suspend fun observeSaved(
    viewModel: VeterinarianProfileViewModel,
    eventBus: RegistrationAppEventBus,
    screen: VeterinarianProfileScreen,
    navigator: Navigator,
): Nothing = viewModel.onSaved.collect(
    collector = VeterinarianPickedCollector(
        eventBus = eventBus,
        screen = screen,
        navigator = navigator,
    ),
)
