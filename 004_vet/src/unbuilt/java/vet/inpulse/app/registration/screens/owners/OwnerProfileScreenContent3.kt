/*
 * Draws the back icon button in the owner profile top bar. Its click handler is built from the
 * navigator, the unsaved-changes state and the discard-dialog state, and it is kept across
 * recompositions.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cafe.adriel.voyager.navigator.Navigator

class `OwnerProfileScreenContent3`(
    private val hasChanges: State<Boolean>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val navigator: Navigator
) {
    @Composable
    public operator fun invoke() {
        // The test tag lets UI tests find the back button.
        val modifier = Modifier.testTag(tag =
            "topBarStateOwnerProfileNavBackIconTestTag")
        // Keyed on all three inputs, so the handler is rebuilt only when one of them becomes a
        // different instance. Because hasChanges is passed as a State, the handler can read its
        // current value at click time.
        val onBack = remember<() -> Unit>(hasChanges, confirmDiscardChangesDialog, navigator) {
            `OwnerProfileScreen$Content$3$1$1`(
                navigator,
                hasChanges,
                confirmDiscardChangesDialog
            )
        }
        // The icon content comes from a shared composable singleton.
        IconButton(onClick = onBack, modifier =
            modifier, content =
            `ComposableSingletons$OwnerProfileScreenKt`.`lambda$-1425750271`)
    }
}
