/*
 * Back-press handling for the veterinarian profile screen: onBackPressed either raises the
 * discard-confirmation dialog flag or pops the Voyager navigator, and BackPressAction packages
 * that call as a no-argument function object that holds the navigator and both states.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

// Asks for confirmation when there are unsaved changes, otherwise leaves the screen.
internal fun onBackPressed(
    navigator: Navigator,
    hasChangesState: State<Boolean>,
    confirmDiscardChangesDialogState: MutableState<Boolean>,
) {
    // The flag is read when the press happens, so the latest change state decides the branch.
    if (hasChangesState.value) {
        // This only raises the dialog flag, so the screen stays in place while changes are
        // pending.
        confirmDiscardChangesDialogState.value = true
    } else {
        navigator.pop()
    }
}

internal class BackPressAction(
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
