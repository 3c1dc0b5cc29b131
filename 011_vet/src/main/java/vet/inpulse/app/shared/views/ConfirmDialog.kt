/*
 * Shows a modal confirmation dialog with a title, supporting content and three caller-supplied
 * button slots. The surface reports its measured width into state, and that width decides whether
 * the buttons sit in one row or are stacked in a column. AnimatedContent animates the switch
 * between the two layouts when the width crosses the threshold.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Compose implementation of a dialog asking the user to confirm or cancel an action.
 */
@Composable
fun ConfirmDialog(
    title: String,
    dialogWidth: Dp = 480.dp,
    usePlatformDefaultWidth: Boolean = true,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    discardChangesButton: @Composable () -> Unit = { Text("No") },
    supportContent: @Composable () -> Unit = { Text("Are you sure you want to proceed with this action?") },
    cancelButton: @Composable () -> Unit = { TextButton(onClick = onDismissRequest) { Text("Cancel") } }
) {
    // Starts at the requested width so the first frame picks a layout before any measurement, e.g.
    // the default 480dp gives the row; onSizeChanged then replaces it with the real width.
    var totalWidth: Dp by remember { mutableStateOf(dialogWidth) }
    // Read here because the density is needed inside the size callback to turn pixels into Dp.
    val density = LocalDensity.current
    // Back press never calls onDismissRequest; with usePlatformDefaultWidth the window may be
    // narrower than dialogWidth, which is why the real width is measured.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = usePlatformDefaultWidth)
    ) {
        // onSizeChanged sits outside width(), so it sees the width after the window's constraints
        // are applied; IntrinsicSize.Min fits the height to the content.
        Surface(
            // The measured pixel width is converted to Dp with the current density
            modifier = Modifier.onSizeChanged { totalWidth = with(density) { it.width.toDp() } }
                .width(dialogWidth)
                .height(IntrinsicSize.Min),
            shape = MaterialTheme.shapes.medium
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleMedium
                )
                supportContent()
                // With a measured width of 480dp the row is used; at 320dp the buttons stack.
                AnimatedContent(totalWidth > 380.dp) { isSuffWidth ->
                    if (isSuffWidth) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            cancelButton()
                            // The weighted spacer takes all free width, leaving cancel at the
                            // start and the other two buttons at the end.
                            Spacer(Modifier.weight(1f))
                            discardChangesButton()
                            confirmButton()
                        }
                    } else {
                        // The column keeps the row's order, top to bottom, with each button
                        // centred.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            cancelButton()
                            discardChangesButton()
                            confirmButton()
                        }
                    }
                }
            }
        }
    }
}
