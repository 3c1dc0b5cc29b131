/*
 * Draws the delete icon button inside the top bar's animated slot. It shows the button for a true
 * target value and nothing for false.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class `OwnerProfileScreenContent41`(
    private val confirmExamDeleteDialog: MutableState<Boolean>
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: Boolean) {
        // The delete action is only offered once the owner has been persisted
        if(it) {
            // The lambda is remembered without keys, so it keeps the dialog state it captured
            // first. A click passes true to Content$lambda$16 with that state.
            val onDeleteClick = remember {
                {
                    OwnerProfileScreen.`Content$lambda$16`(confirmExamDeleteDialog, true)
                }
            }
            IconButton(onClick = onDeleteClick, content =
                `ComposableSingletons$OwnerProfileScreenKt`.`lambda$-1171033438`)
        }
    }
}
