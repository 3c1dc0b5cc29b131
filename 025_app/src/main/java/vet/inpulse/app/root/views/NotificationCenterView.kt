/*
 * Renders the notification center as a header row of actions above either an empty-state message
 * or a lazily built list of rows. The caller owns all state. It passes in the notifications, the
 * set of unseen ids and the unseen count, and it receives every action through the callbacks, so
 * this view only reads values and forwards clicks. Each row's unread flag comes from looking up
 * its id in unseenIds. Every row is drawn with the same locale tag.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.notifier.Notification
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.mark_all_as_read
import zalnenex.app.generated.resources.no_notifications
import zalnenex.app.generated.resources.notifications

/**
 * The notification center: every stored notification, newest first as the store gives them, with
 * the same rows as the bell's panel, plus "mark all as read" and "clear".
 */
@Composable
fun NotificationCenterView(
    notifications: List<Notification>,
    currentLocaleTag: String,
    unseenIds: Set<UInt>,
    unseenCount: Int,
    onMarkAsRead: (UInt) -> Unit,
    onMarkAllSeen: () -> Unit,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight gives the title all the width left after the buttons, which pushes the
            // three buttons to the end of the row.
            Text(
                stringResource(Res.string.notifications),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Only unseenCount decides whether this button is enabled; unseenIds is not consulted
            // here. A count of zero disables it even if some rows are still drawn as unread.
            IconButton(onClick = onMarkAllSeen, enabled = unseenCount > 0) {
                Icon(Icons.Default.DoneAll, contentDescription = stringResource(Res.string.mark_all_as_read))
            }
            // Clearing is disabled on an empty list, the same condition that selects the
            // empty-state message below.
            TextButton(onClick = onClear, enabled = notifications.isNotEmpty()) {
                Text(stringResource(Res.string.clear))
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = stringResource(Res.string.close))
            }
        }
        HorizontalDivider()
        // With no notifications the list is not built at all, and the message is centred in the
        // remaining space with 24 dp of padding.
        if (notifications.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(Res.string.no_notifications), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The id, converted to a string, is each item's key, so a row keeps its place and
                // state when others are removed or reordered. Two notifications with the same id
                // would give duplicate keys, which LazyColumn rejects with an exception.
                items(notifications, key = { it.id.toString() }) { notification ->
                    NotificationRow(
                        notification = notification,
                        isUnread = unseenIds.contains(notification.id),
                        localeTag = currentLocaleTag,
                        onMarkAsRead = onMarkAsRead,
                    )
                }
            }
        }
    }
}
