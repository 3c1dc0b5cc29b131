/*
 * Renders an icon button whose click handler is built from the navigator, the unsaved-changes flag
 * and the discard-confirmation dialog flag.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

/**
 * A composable lambda as a class: it captures the three state holders at construction and reads
 * them only when invoke runs during composition.
 */
private class MonitorEventProfileScreenContent3(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator,
) : @Composable () -> Unit {

    @Composable
    override fun invoke(): Unit = IconButton(
        onClick = remember(hasChanges, confirmDiscardChangesDialog, navigator) {
            // The handler gets the state holders rather than their current values, so it can read
            // them when the button is clicked, not when the handler was built.
            MonitorEventProfileScreenContent3Dismiss(
                navigator = navigator,
                hasChanges = hasChanges,
                confirmDiscardChangesDialog = confirmDiscardChangesDialog,
            )
        },
    ) {
    }
}
