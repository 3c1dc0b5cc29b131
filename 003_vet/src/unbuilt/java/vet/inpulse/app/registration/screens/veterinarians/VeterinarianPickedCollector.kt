/*
 * For each saved veterinarian id, sends a VeterinarianPicked event on the registration event bus
 * addressed to the screen's receiver, then navigates away.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.FlowCollector

import kotlin.uuid.Uuid

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.shared.utils.forcePop

internal class VeterinarianPickedCollector(
    private val eventBus: RegistrationAppEventBus,
    private val screen: VeterinarianProfileScreen,
    private val navigator: Navigator,
) : FlowCollector<Uuid> {
    override suspend fun emit(value: Uuid) {
        // The event is sent before any navigation and carries the receiver's id and type from the
        // screen, with the emitted Uuid as the veterinarian id.
        eventBus.sendEvent(
            RegistrationAppEvent.VeterinarianPicked(
                target = screen.receiver.id,
                veterinarianId = value,
                targetType = screen.receiver.type,
            ),
        )
        repeat(2) {
            navigator.forcePop()
        }
    }
}
