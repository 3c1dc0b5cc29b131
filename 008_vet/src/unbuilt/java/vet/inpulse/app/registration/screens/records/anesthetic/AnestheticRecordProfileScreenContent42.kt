/*
 * Shows a delete icon button inside animated content; while visible is true, a click sets
 * confirmExamDeleteDialog to true.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("NOTHING_TO_INLINE")
internal class AnestheticRecordProfileScreenContent42(
    private val confirmExamDeleteDialog: MutableState<Boolean>
) : @Composable (AnimatedContentScope.(visible: Boolean) -> Unit) {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, visible: Boolean) {
        // When visible is false nothing is emitted, so the button disappears instead of being
        // disabled.
        if (visible) {
            val onClick = remember { { confirmExamDeleteDialog.value = true } }
            IconButton(onClick = onClick) {
                Icon(Icons.Default.Delete, null)
            }
        }
    }
}
