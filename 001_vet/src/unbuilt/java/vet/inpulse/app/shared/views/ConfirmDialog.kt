package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Confirm dialog composable with optional support content and discard changes button.
 *
 * Provide custom cancel and confirm buttons via [cancelButton] and [confirmButton] parameters.
 *
 * @param title The title of the dialog.
 * @param dialogWidth The width of the dialog.
 * @param usePlatformDefaultWidth Indicates whether the dialog should use the platform default width.
 * @param supportContent The content to be displayed as a support view in the dialog.
 * @param onDismissRequest Called when the dialog is dismissed.
 * @param cancelButton custom cancel button
 * @param confirmButton custom confirm button
 * @param discardChangesButton custom discard button
 */
@Composable
fun ConfirmDialog(
    title: String,
    dialogWidth: Dp = 480.dp,
    usePlatformDefaultWidth: Boolean = true,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    discardChangesButton: @Composable () -> Unit = {},
    supportContent: @Composable () -> Unit = {},
    cancelButton: @Composable () -> Unit = {
        TextButton(onClick = onDismissRequest) { Text("Cancel") }
    },
) {
    // Starts at dialogWidth so the content has a width before the first measurement. The remember
    // has no key, so a later dialogWidth only reaches it through the size callback.
    var totalWidth by remember { mutableStateOf(dialogWidth) }
    val density = LocalDensity.current
    // Back press never dismisses; an outside tap still calls onDismissRequest under the default
    // DialogProperties.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = usePlatformDefaultWidth
        )
    ) {
        // The fixed width plus IntrinsicSize.Min height makes the surface as tall as its content's
        // minimum intrinsic height.
        Surface(
            modifier = Modifier
                .onSizeChanged {
                    // Converts the measured pixel width to Dp with the current density.
                    // Each change to it recomposes the content.
                    totalWidth = with(density) { it.width.toDp() }
                }
                .width(dialogWidth)
                .height(IntrinsicSize.Min),
            shape = MaterialTheme.shapes.medium
        ) {
            // Receives the measured totalWidth rather than dialogWidth, so it follows the size the
            // surface actually gets.
            ConfirmDialogContent(
                title,
                supportContent,
                totalWidth,
                cancelButton,
                discardChangesButton,
                confirmButton
            )
        }
    }
}
