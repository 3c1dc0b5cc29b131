/*
 * Renders the screen's back icon button, which guards against losing unsaved edits. On click it
 * checks hasChanges: if edits exist, it sets the shared confirmDiscardChangesDialog flag to true
 * instead of leaving; otherwise it pops the navigator.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class NibpRecordProfileScreenContent3(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        // The three captured objects are the remember keys, so the handler is rebuilt only when
        // one of them is replaced; hasChanges is read at click time, not when the lambda is
        // created.
        val onClick =
            remember(
                hasChanges,
                confirmDiscardChangesDialog,
                navigator,
                {
                    {
                        if (hasChanges.value) {
                            confirmDiscardChangesDialog.value = true
                        } else {
                            // With no unsaved changes the current screen is popped straight away,
                            // with no confirmation.
                            navigator.pop()
                        }
                    }
                },
            )
        IconButton(
            onClick = onClick,
            content = `ComposableSingletons$NibpRecordProfileScreenKt`.`lambda$_151358218`,
        )
    }
}
