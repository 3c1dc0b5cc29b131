/*
 * Draws a back-arrow icon button whose click passes the navigator, the has-changes state and the
 * discard-confirmation dialog state to onBackClick, which decides how back navigation is handled.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

@Suppress("NOTHING_TO_INLINE")
internal class AnestheticRecordProfileScreenContent3(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        // Remembered against all three inputs, so the lambda is rebuilt only when one of them
        // changes; it passes the State holders rather than their current values.
        val onClick = remember(hasChanges, confirmDiscardChangesDialog, navigator) {
            { onBackClick(navigator, hasChanges, confirmDiscardChangesDialog) }
        }
        IconButton(onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        }
    }
}
