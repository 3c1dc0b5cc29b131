/*
 * Shows a busy spinner over the area given by the caller's modifier, with an optional message and
 * an optional error-coloured button, while that area absorbs clicks aimed at content beneath it.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import org.jetbrains.compose.resources.stringResource

/**
 * The outer Column's arrangement and alignment place the spinner group as one block, and
 * horizontalAlignment is also reused to line up items inside that group.
 */
@Composable
fun SimpleLoadingView(
    modifier: Modifier,
    message: String? = null,
    messageStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    dangerButtonMessage: String? = null,
    dangerButtonAction: (() -> Unit)? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Center,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    Column(
        // Swallows clicks so they don't reach content behind the loading view
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = {}
        ),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment
    ) {
        // Grouping the spinner, message and button keeps them 8dp apart no matter how the outer
        // Column spreads its content.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = horizontalAlignment
        ) {
            CircularProgressIndicator()
            // A null message adds no Text, so the spacing closes up.
            message?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = messageStyle
                )
            }
            // The button appears only when an action is given; a dangerButtonMessage without an
            // action shows nothing, and an action without a message is labelled with the cancel
            // string resource.
            dangerButtonAction?.let {
                TextButton(onClick = dangerButtonAction) {
                    Text(
                        text = dangerButtonMessage ?: stringResource(Res.string.cancel),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}
