/*
 * Wraps a Voyager Navigator as a no-argument callback that pops the top screen.
 */
package vet.inpulse.app.settings.screens

import cafe.adriel.voyager.navigator.Navigator

private class NavigatorPop(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
