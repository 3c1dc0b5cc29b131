/*
 * Shows a delete icon for an establishment that has already been saved. Clicking it only sets a
 * shared boolean state to true, so the composable that owns that state decides when to show the
 * confirmation dialog.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DeleteEstablishmentButtonContent(
    private val confirmExamDeleteDialog: MutableState<Boolean>
) {
    /**
     * Shows the delete button only while `isPersisted` is true; clicking it opens the delete confirmation dialog.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, isPersisted: Boolean) {
        // When the flag is false nothing is emitted, so the slot stays empty.
        if (isPersisted) {
            // This lambda is remembered without keys, so the same instance survives recompositions
            // while the branch stays active. It is dropped once `isPersisted` turns false.
            val onClick = remember<() -> Unit> {
                { confirmExamDeleteDialog.value = true }
            }
            IconButton(
                onClick = onClick,
                content = { Icon(Icons.Default.Delete, contentDescription = null) }
            )
        } else {
        }
    }
}
