/*
 * Back-press callback that runs the same EstablishmentProfileScreen logic as
 * NavigationBackPressedHandler, passing the same three held values.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

internal class ToolbarBackPressedHandler(
	private val navigator: Navigator,
	private val hasChanges: State<Boolean>,
	private val confirmDiscardChangesDialog: MutableState<Boolean>
) : () -> Unit {
	override fun invoke() = EstablishmentProfileScreen.`Content$onBackPressed`(navigator, hasChanges, confirmDiscardChangesDialog)
}
