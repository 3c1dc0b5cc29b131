/*
 * Function object with the same fields and body as BackPressAction: invoking it delegates to
 * onBackPressed, which raises the discard-confirmation flag when changes exist and otherwise pops
 * the navigator.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

internal class DiscardBackPressAction(
    private val navigator: Navigator,
    private val hasChangesState: State<Boolean>,
    private val confirmDiscardChangesDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onBackPressed(
            navigator = navigator,
            hasChangesState = hasChangesState,
            confirmDiscardChangesDialogState = confirmDiscardChangesDialogState,
        )
    }
}
