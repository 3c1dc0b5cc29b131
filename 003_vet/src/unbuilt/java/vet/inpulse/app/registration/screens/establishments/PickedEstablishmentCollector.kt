/*
 * Turns each saved establishment id into an EstablishmentPicked event on the registration event
 * bus and then leaves two screens.
 */
package vet.inpulse.app.registration.screens.establishments

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus

internal class PickedEstablishmentCollector(
    private val eventBus: RegistrationAppEventBus,
    private val screen: EstablishmentProfileScreen,
    private val navigator: Navigator,
) : FlowCollector<Uuid> {
    override suspend fun emit(value: Uuid) {
        // The event carries the screen's receiverId as screenId, and it is sent before any pop.
        eventBus.sendEvent(
            RegistrationAppEvent.EstablishmentPicked(
                screenId = screen.receiverId,
                establishmentId = value,
            )
        )
        // The first pop leaves this screen and the second pop leaves the screen beneath it.
        navigator.pop()
        navigator.pop()
    }
}
