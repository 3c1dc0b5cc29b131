/*
 * Wraps AnestheticRecordProfileScreen.onBackPressed in a no-argument callback that captures the
 * navigator, the change flag and the discard-dialog flag. It passes the State holders on without
 * reading them.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

internal fun backPressedAction(
    navigator: Navigator,
    hasChanges: State<Boolean>,
    confirmDiscardChangesDialog: MutableState<Boolean>,
): () -> Unit = {
    AnestheticRecordProfileScreen.onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog)
}
