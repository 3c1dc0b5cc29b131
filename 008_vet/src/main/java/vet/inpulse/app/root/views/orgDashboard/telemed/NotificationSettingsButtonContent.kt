/*
 * Renders a text button that leads to notification settings. The class implements a composable
 * function type, so an instance can be passed as content without writing a separate lambda. Its
 * invoke draws a bell icon followed by a label in one row, and the constructor callback is the
 * button's click target.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.configure_notification_settings
import org.jetbrains.compose.resources.stringResource

internal class NotificationSettingsButtonContent(
    private val onOpenNotificationSettings: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Because enabled is false, the button shows in its disabled style and does not forward
        // clicks to the callback.
        TextButton(onClick = onOpenNotificationSettings, enabled = false) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                // Unlike the telemedicine link button, this label follows the icon and keeps the
                // default start alignment. It wraps to at most two lines and then ends in an
                // ellipsis.
                Text(
                    text = stringResource(Res.string.configure_notification_settings),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
