/*
 * Shows the NIBP mode settings either as an inline panel or inside a dialog. The panel measures
 * its available width, keeps it in remembered state, and passes the current mode and the save
 * callback to the mode content and, unless the mode is Manual, to the sleep content. Both info
 * messages are always shown below. A helper maps each NibpMode variant to a localized label, and
 * the dialog wraps its content in a themed Surface.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.fixed_mode_info_message
import zalnenex.app.generated.resources.fixed_text
import zalnenex.app.generated.resources.manual
import zalnenex.app.generated.resources.sleep_mode_info_message
import zalnenex.app.generated.resources.sleep_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.acquisition.data.NibpMode

@Composable
fun NibpConfigurationView(modifier: Modifier = Modifier, mode: NibpMode, onSaveChanges: (NibpMode) -> Unit) {
    // Starts at 0.dp and is overwritten with the measured maximum width each time the box content
    // composes.
    var totalWidth by remember { mutableStateOf(0.dp) }

    BoxWithConstraints {
        totalWidth = maxWidth

        Column(
            modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Layout switches when the available width exceeds 440.dp
            AnimatedContent(targetState = totalWidth > 440.dp) { isWide ->
                NibpModeContent(mode, onSaveChanges)
            }

            // The sleep controls animate in or out whenever the mode switches to or from Manual.
            AnimatedVisibility(mode != NibpMode.Manual) {
                NibpSleepContent(mode, onSaveChanges)
            }

            // Both messages are joined by a newline and shown whatever the selected mode is.
            Text(
                text = stringResource(Res.string.fixed_mode_info_message) + "\n" +
                        stringResource(Res.string.sleep_mode_info_message),
                modifier = Modifier.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The when is used as an expression with no else branch, so it compiles only if these three cases
 * cover every NibpMode.
 */
@Composable
internal fun getNibpModeInfoMessage(mode: NibpMode) = when (mode) {
    is NibpMode.Manual -> stringResource(Res.string.manual)
    is NibpMode.FixedInterval -> stringResource(Res.string.fixed_text)
    is NibpMode.SleepInterval -> stringResource(Res.string.sleep_text)
}

@Composable
fun NibpConfigurationDialog(
    modifier: Modifier = Modifier,
    mode: NibpMode,
    onSaveChanges: (NibpMode) -> Unit,
    onDismissRequest: () -> Unit
) {
    // The same onDismissRequest is handed to the content, so both the dialog and the content
    // inside it can end the dialog through the caller.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
        ) {
            NibpDialogContent(
                modifier = modifier,
                mode = mode,
                onSaveChanges = onSaveChanges,
                onDismissRequest = onDismissRequest
            )
        }
    }
}
