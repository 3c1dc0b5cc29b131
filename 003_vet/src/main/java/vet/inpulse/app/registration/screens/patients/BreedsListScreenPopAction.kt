/*
 * Exposes a navigator pop as a no-argument callback that leaves the current screen.
 */
package vet.inpulse.app.registration.screens.patients

import cafe.adriel.voyager.navigator.Navigator

private class BreedsListScreenPopAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
