/*
 * Bundles the navigator, the unsaved-changes state and the discard-confirmation dialog flag into a
 * no-argument back-press callback. That callback delegates to
 * NibpRecordProfileScreen.Content.onBackPressed.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/**
 * The handler receives the State objects rather than their values. It therefore reads hasChanges
 * as it stands at the moment of the press, and it can write the dialog flag.
 */
internal class BackPressedAction(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() = NibpRecordProfileScreen.Content.onBackPressed(
        navigator,
        hasChanges,
        confirmDiscardChangesDialog
    )
}
