/*
 * Plain callback that pops the top screen off the given navigator.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import cafe.adriel.voyager.navigator.Navigator

internal class PopNavigatorAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
