/*
 * Packs the navigator, the unsaved-changes flag and the discard-dialog state into a no-argument
 * callback that delegates to onBackPressed.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

class BackPressAction(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = onBackPressed(
        navigator = navigator,
        hasChanges = hasChanges,
        confirmDiscardChangesDialog = confirmDiscardChangesDialog,
    )
}
