/*
 * Collects the ids that the view model's onSaved flow emits, suspending until that flow ends or
 * the coroutine is cancelled.
 */
package vet.inpulse.app.registration.screens.establishments

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

private suspend fun collectOnSaved(
    viewModel: EstablishmentProfileViewModel,
    eventBus: RegistrationAppEventBus,
    screen: EstablishmentProfileScreen,
    navigator: Navigator,
) {
    // Each saved id is handed to a PickedEstablishmentCollector, which publishes it on the event
    // bus and then pops two screens.
    viewModel.onSaved.collect(
        PickedEstablishmentCollector(
            eventBus = eventBus,
            screen = screen,
            navigator = navigator,
        )
    )
}
