/*
 * Bundles the navigator, the change flag and the discard-dialog state into a parameterless
 * callback that hands them to the screen's shared back-press logic.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator

/**
 * Back-pressed handler of the screen content. Delegates to [onBackPressed].
 */
private class ContentBackPressedHandler(
    private val navigator: Navigator,
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state holders are passed themselves rather than their values, so onBackPressed reads
     * them as they are at press time.
     */
    override fun invoke() {
        MonitorEventProfileScreen.onBackPressed(
            navigator = navigator,
            hasChanges = hasChanges,
            confirmDiscardChangesDialog = confirmDiscardChangesDialog,
        )
    }
}
