/*
 * Backs a () -> Unit callback that pops the Voyager navigator's top screen.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.navigator.Navigator

private class NavigatorPopAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
