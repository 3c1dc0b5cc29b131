/*
 * Renders the exam delete icon button only when the animated content's targetState is true.
 * Clicking it sets the shared confirmExamDeleteDialog flag to true rather than deleting anything
 * directly.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NibpRecordProfileScreenContent42(
    private val confirmExamDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        targetState: Boolean,
    ) {
        // When targetState is false nothing is emitted, so the button is absent in that state.
        if (targetState) {
            // Because remember sits inside the branch, the handler is dropped when targetState
            // turns false and created again when it becomes true.
            val onClick =
                remember(
                    confirmExamDeleteDialog,
                    {
                        {
                            confirmExamDeleteDialog.value = true
                        }
                    },
                )
            IconButton(
                onClick = onClick,
                content = `ComposableSingletons$NibpRecordProfileScreenKt`.`lambda$474463895`,
            )
        }
    }
}
