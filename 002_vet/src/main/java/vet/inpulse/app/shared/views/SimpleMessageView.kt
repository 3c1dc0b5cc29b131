/*
 * Renders a status block with an optional spinner, a message and up to two text buttons, each
 * button shown only when its action is supplied. The outer column places the block within the
 * space the caller's modifier gives. The inner column stacks the items 8 dp apart. When no label
 * is passed, the buttons fall back to the shared try-again and cancel strings.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.try_again
import org.jetbrains.compose.resources.stringResource

/**
 * Each button appears only when its action is set, not its message, so a label passed without an
 * action is never shown.
 */
@Composable
fun SimpleMessageView(
    modifier: Modifier,
    message: String,
    isLoading: Boolean = false,
    messageStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    confirmButtonMessage: String? = null,
    confirmButtonAction: (() -> Unit)? = null,
    dangerButtonMessage: String? = null,
    dangerButtonAction: (() -> Unit)? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Center,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally
) {
    Column(
        modifier = modifier,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment
    ) {
        // This inner column has no modifier, so it wraps its content, and the outer column's
        // arrangement moves the whole group as one unit.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = horizontalAlignment
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // The lines of the message are always centred, while horizontalAlignment only places
            // the text block itself.
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = messageStyle
            )
            if (confirmButtonAction != null) {
                TextButton(
                    onClick = confirmButtonAction,
                ) {
                    Text(
                        text = confirmButtonMessage ?: stringResource(Res.string.try_again)
                    )
                }
            }
            // This label uses the theme's error colour, which marks it apart from the confirm
            // button.
            if (dangerButtonAction != null) {
                TextButton(
                    onClick = dangerButtonAction,
                ) {
                    Text(
                        text = dangerButtonMessage ?: stringResource(Res.string.cancel),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

        }
    }
}
