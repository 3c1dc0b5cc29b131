package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The caller formats the total time; this only shows it, with the icon and the text sharing one
 * tint.
 */
@Composable
fun MonitorAcquisitionTotalTime(
    acquisitionTotalTime: String,
    color: Color
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon has no content description because the time text next to it carries the
        // meaning.
        Icon(
            Icons.Default.Timer,
            contentDescription = null,
            tint = color
        )
        Text(
            text = acquisitionTotalTime,
            color = color,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
fun RowScope.MonitorTopMidButtons(
    isTopBarVisible: Boolean,
    buttonsColor: Color,
    inSnooze: Boolean,
    onSnoozeAlertRequest: () -> Unit,
    showExtraIcons: Boolean,
    extraIcons: @Composable() RowScope.() -> Unit
) {
    // Runs inside the caller's RowScope, so this fades the whole group in and out in place; while
    // the top bar is hidden the snooze button is not composed at all and cannot be tapped.
    AnimatedVisibility(
        visible = isTopBarVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Extra icons come before the snooze button, so the snooze button always stays the
            // last item in the row.
            if (showExtraIcons) {
                extraIcons()
            }
            // The snooze button shows whether alerts are currently silenced
            IconButton(onClick = onSnoozeAlertRequest) {
                Icon(
                    if (inSnooze) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
        }
    }
}
