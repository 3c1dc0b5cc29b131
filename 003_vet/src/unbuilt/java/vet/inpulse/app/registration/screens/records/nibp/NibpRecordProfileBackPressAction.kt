/*
 * Packages back-press handling as a () -> Unit callback: each call passes the navigator, the
 * has-changes state and the discard-dialog flag to onBackPressed.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

private class NibpRecordProfileBackPressAction(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog)
    }
}
