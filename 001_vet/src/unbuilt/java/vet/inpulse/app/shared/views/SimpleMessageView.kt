/*
 * Shows a centred message with up to two optional text buttons below it, one for confirming and
 * one for a danger action, each with a default label. The outer column fills whatever area the
 * caller's modifier gives and swallows taps there, and an inner column keeps the message and
 * buttons together as one block.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
 * The caller must pass a modifier, since it sets the area that is filled and blocked. Each button
 * depends only on its action.
 */
@Composable
fun SimpleMessageView(
    modifier: Modifier,
    message: String,
    messageStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    confirmButtonMessage: String? = null,
    confirmButtonAction: (() -> Unit)? = null,
    dangerButtonMessage: String? = null,
    dangerButtonAction: (() -> Unit)? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Center,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    // The vertical arrangement and horizontal alignment place the inner block as a whole within
    // the caller's area.
    Column(
        // Consumes clicks on the whole area without showing an indication
        modifier = modifier.clickable(interactionSource = remember { MutableInteractionSource() },
            indication = null) {},
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
    ) {
        // Grouping here keeps an 8dp gap between the message and buttons, whatever outer
        // arrangement is chosen.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = horizontalAlignment,
        ) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = messageStyle,
            )
            // A label with a null action shows no button; with an action but no label, the
            // try_again string is used.
            if (confirmButtonAction != null) {
                TextButton(onClick = confirmButtonAction) {
                    Text(
                        text = confirmButtonMessage ?: stringResource(Res.string.try_again),
                    )
                }
            }
            // Same rule as the confirm button, falling back to the cancel string and using the
            // theme's error colour.
            if (dangerButtonAction != null) {
                TextButton(onClick = dangerButtonAction) {
                    Text(text = dangerButtonMessage ?: stringResource(Res.string.cancel),
                        color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
