/*
 * Shows an inline error notice: an icon beside a column holding a headline above a detail message.
 * SyncErrorMessageView fixes the headline to the localized sync_failed text and passes its
 * modifier, icon and message on to SimpleErrorMessageView, which owns the layout, text styles and
 * colors.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sync_failed
import org.jetbrains.compose.resources.stringResource

/**
 * The default icon, styles and colors read MaterialTheme where they are called, so they follow the
 * enclosing theme; both texts default to the theme's error color.
 */
@Composable
fun SimpleErrorMessageView(
    modifier: Modifier,
    error: String,
    message: String = "",
    icon: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.size(16.dp),
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    },
    errorTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
    messageTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
    errorTextColor: Color = MaterialTheme.colorScheme.error,
    messageTextColor: Color = MaterialTheme.colorScheme.error,
) {
    // spacedBy(8.dp) puts an 8.dp gap between the icon and the text column, and CenterVertically
    // centers the icon against the column's height.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = error,
                color = errorTextColor,
                style = errorTextStyle,
            )
            // This Text is emitted even when message is the empty default.
            Text(
                text = message,
                color = messageTextColor,
                style = messageTextStyle,
            )
        }
    }
}

/**
 * The icon has no default here, so each caller must pass one; the default modifier fills the width
 * with 8.dp vertical padding.
 */
@Composable
fun SyncErrorMessageView(
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 8.dp),
    icon: @Composable () -> Unit,
    syncErrorMessage: String = "",
) {
    SimpleErrorMessageView(
        modifier = modifier,
        error = stringResource(Res.string.sync_failed),
        message = syncErrorMessage,
        icon = icon,
    )
}
