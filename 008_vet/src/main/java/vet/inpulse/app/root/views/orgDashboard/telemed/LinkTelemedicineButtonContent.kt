/*
 * Renders a text button that asks the user to link telemedicine so email and Telegram
 * notifications can be set. The class itself implements a composable function type, so an instance
 * can go anywhere a composable content lambda is expected, such as a tooltip's content slot.
 * Calling invoke draws the button, and the callback given at construction is its click target.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.link_telemedicine_to_set_email_and_telegram_notifs
import org.jetbrains.compose.resources.stringResource

internal class LinkTelemedicineButtonContent(
    private val onLinkTelemedicineRequest: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button is created with enabled set to false, so it draws in its disabled style and
        // clicks do not reach the callback.
        TextButton(onClick = onLinkTelemedicineRequest, enabled = false) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
            ) {
                // Here the text comes before the icon and is centred, and anything past two lines
                // is cut with an ellipsis.
                Text(
                    text = stringResource(Res.string.link_telemedicine_to_set_email_and_telegram_notifs),
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Default.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}
