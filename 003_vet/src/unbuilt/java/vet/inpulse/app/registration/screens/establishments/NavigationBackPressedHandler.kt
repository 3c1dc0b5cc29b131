/*
 * Back-press callback that, on each call, hands its navigator, unsaved-changes flag and
 * discard-dialog state to EstablishmentProfileScreen's back-press logic.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

internal class NavigationBackPressedHandler(
	private val navigator: Navigator,
	private val hasChanges: State<Boolean>,
	private val confirmDiscardChangesDialog: MutableState<Boolean>
) : () -> Unit {
	override fun invoke() = EstablishmentProfileScreen.`Content$onBackPressed`(navigator, hasChanges, confirmDiscardChangesDialog)
}
