/*
 * Exposes one back-navigation step on the Voyager navigator as a plain () -> Unit callback.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import cafe.adriel.voyager.navigator.Navigator

internal class NavigatorPopAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator
            .pop()
    }
}
