/*
 * Renders the back arrow of the phrase details screen and decides on each tap whether to leave at
 * once or first ask to discard edits. The change flag and the dialog flag come from the caller,
 * and the navigator pops the current screen.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class PhraseBankDetailsBackButton(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke() {
        // The lambda reads hasChanges when it is tapped, not when it is composed, so it acts on
        // the latest edit state. The keys rebuild it only if one of the three objects is replaced.
        IconButton(onClick = remember(hasChanges, confirmDiscardChangesDialog, navigator) {
            // Unsaved changes have to be confirmed before leaving the screen
            val onTap: () -> Unit = {
                if (hasChanges.value) {
                    confirmDiscardChangesDialog.value = true
                } else {
                    navigator.pop()
                }
            }
            onTap
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
