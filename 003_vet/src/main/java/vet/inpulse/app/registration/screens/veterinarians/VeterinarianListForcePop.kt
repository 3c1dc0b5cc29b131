/*
 * Lets a Voyager Navigator's forcePop be handed around as a plain no-argument function value.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.shared.utils.forcePop

// Callback that force-pops the given navigator.
internal class VeterinarianListForcePop(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.forcePop()
    }
}
