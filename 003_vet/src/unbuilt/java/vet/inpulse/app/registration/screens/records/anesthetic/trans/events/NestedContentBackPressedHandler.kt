/*
 * Builds a second parameterless back-press callback that behaves the same as
 * ContentBackPressedHandler and passes the same three holders to the screen's back-press logic.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/**
 * Second back-pressed handler of the screen content; like [ContentBackPressedHandler] it
 * delegates to [onBackPressed].
 */
private class NestedContentBackPressedHandler(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so onBackPressed sees state as of the
     * press and gets the mutable dialog state it may write.
     */
    override fun invoke() {
        MonitorEventProfileScreen.onBackPressed(
            navigator = navigator,
            hasChanges = hasChanges,
            confirmDiscardChangesDialog = confirmDiscardChangesDialog,
        )
    }
}
