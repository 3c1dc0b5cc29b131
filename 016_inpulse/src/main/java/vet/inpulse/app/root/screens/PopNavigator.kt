/*
 * Callback that pops the current screen from the wrapped Voyager navigator.
 */
package vet.inpulse.app.root.screens

import cafe.adriel.voyager.navigator.Navigator

private class PopNavigator(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
