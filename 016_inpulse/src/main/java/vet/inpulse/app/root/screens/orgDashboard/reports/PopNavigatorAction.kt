/*
 * Turns a Voyager navigator's pop into a no-argument callback that removes the top screen when
 * invoked.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import cafe.adriel.voyager.navigator.Navigator

private class PopNavigatorAction(
    private val navigator: Navigator
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
