/*
 * Two dialogs. InpBasicDialog wraps a Compose Dialog around a shaped Surface and a Column.
 * DiscardChangesDialog builds an unsaved-changes prompt on ConfirmDialog, using texts from the Res
 * string resources.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.discard_changes_action
import zalnenex.app.generated.resources.unsaved_changes
import zalnenex.app.generated.resources.unsaved_changes_warning

/**
 * Plain app dialog: a surface sized by the modifier (the platform width is not imposed), with the
 * content stacked in a column.
 */
@Composable
fun InpBasicDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With usePlatformDefaultWidth turned off, the dialog has no width of its own. A caller that
    // passes no width modifier gets a surface sized by its content.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = modifier, shape = shape) {
            // The content runs in ColumnScope, so callers can use weight and horizontal alignment
            // on its children.
            Column(content = content)
        }
    }
}

/**
 * Asks before leaving a screen with unsaved changes; onConfirm discards them.
 */
@Composable
fun DiscardChangesDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // onDismiss is passed as the dismiss request and the confirm button runs onConfirm. The
    // discardChangesButton slot is given no content.
    ConfirmDialog(
        title = stringResource(Res.string.unsaved_changes),
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) {
                Text(
                    stringResource(Res.string.discard_changes_action)
                )
            }
        },
        discardChangesButton = {},
        supportContent = {
            Text(
                stringResource(Res.string.unsaved_changes_warning)
            )
        },
    )
}
