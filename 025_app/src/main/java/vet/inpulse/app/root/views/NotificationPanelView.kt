/*
 * Shows a notification bell whose popup lists notifications with read markers and read actions.
 * The bell keeps the only local state, an expanded flag. Clicking the icon sets it, and dismissing
 * the popup or opening the center clears it. Unseen count, unseen ids and every action come from
 * the caller, so badges, dots and the enabled state change only when the caller passes new values.
 * Each row resolves its text through pickTranslation, and a custom position provider keeps the
 * popup inside the window.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.mark_all_as_read
import zalnenex.app.generated.resources.no_notifications
import zalnenex.app.generated.resources.notifications
import zalnenex.app.generated.resources.open_notification_center
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.Translation

/** Bell icon with an unseen-count badge that opens the notification panel in a popup. */
@Composable
fun NotificationBellButton(
    unseenCount: Int,
    unseenIds: Set<UInt>,
    notifications: List<Notification>,
    localeTag: String,
    onMarkAsRead: (UInt) -> Unit,
    onMarkAllAsRead: () -> Unit,
    onOpenCenter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag is remembered, so it survives recomposition but goes back to closed if the button
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        IconButton(onClick = { expanded = true }) {
            BadgedBox(
                badge = {
                    if (unseenCount > 0) {
                        // The count is printed as given, with no cap, so 120 shows as "120".
                        Badge { Text("$unseenCount") }
                    }
                },
            ) {
                Icon(
                    Icons.Default.Notifications,
                    contentDescription = stringResource(Res.string.notifications),
                )
            }
        }
        // The popup and its content are composed only while expanded, so closing it removes the
        // panel entirely.
        if (expanded) {
            // The provider holds no state. Remembering it keeps one instance while the popup stays
            // open.
            val positionProvider = remember { NotificationPopupPositionProvider() }
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                NotificationPanelContent(
                    notifications = notifications,
                    unseenIds = unseenIds,
                    unseenCount = unseenCount,
                    localeTag = localeTag,
                    onMarkAsRead = onMarkAsRead,
                    onMarkAllAsRead = onMarkAllAsRead,
                    onOpenCenter = {
                        expanded = false
                        onOpenCenter()
                    },
                )
            }
        }
    }
}

/**
 * Marking one or all as read leaves the panel open. Only onOpenCenter closes it, through the
 * wrapper passed in by the bell.
 */
@Composable
private fun NotificationPanelContent(
    notifications: List<Notification>,
    unseenIds: Set<UInt>,
    unseenCount: Int,
    localeTag: String,
    onMarkAsRead: (UInt) -> Unit,
    onMarkAllAsRead: () -> Unit,
    onOpenCenter: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        // The fixed 320dp width becomes the measured popup width that the position provider clamps
        // against.
        Column(modifier = Modifier.width(320.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    stringResource(Res.string.notifications),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The label is read once and used both as the tooltip text and as the icon's
                // content description.
                val markAllLabel = stringResource(Res.string.mark_all_as_read)
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text(markAllLabel) } },
                    state = rememberTooltipState(),
                ) {
                    IconButton(
                        onClick = onMarkAllAsRead,
                        enabled = unseenCount > 0,
                    ) {
                        Icon(
                            imageVector = Icons.Default.DoneAll,
                            contentDescription = markAllLabel,
                        )
                    }
                }
            }
            HorizontalDivider()
            // This checks the raw list, not the translations. A non-empty list whose items all
            // lack a translation takes the else branch and shows no rows.
            if (notifications.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(Res.string.no_notifications),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // The list is capped at 400dp, and any rows beyond that scroll inside it.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Keys come from the ids, so ids must be unique. A lazy list rejects duplicate
                    // keys.
                    items(notifications, key = { it.id.toString() }) { notification ->
                        NotificationRow(
                            notification = notification,
                            isUnread = unseenIds.contains(notification.id),
                            localeTag = localeTag,
                            onMarkAsRead = onMarkAsRead,
                        )
                    }
                }
            }
            // The button is shown whether or not the list is empty.
            TextButton(
                onClick = onOpenCenter,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(stringResource(Res.string.open_notification_center))
            }
        }
    }
}

/**
 * Single notification row — a dot marks unread rows, and tapping an unread row marks it as read.
 *
 * Skipped when the notification has no translation at all.
 */
@Composable
fun NotificationRow(
    notification: Notification,
    isUnread: Boolean,
    localeTag: String,
    onMarkAsRead: (UInt) -> Unit,
) {
    // Returning before the Row means this item emits nothing, so the list renders no space for it.
    val text = pickTranslation(notification, localeTag) ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isUnread) {
                    Modifier
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                        .clickable { onMarkAsRead(notification.id) }
                } else Modifier
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Read rows keep a transparent dot, so titles stay at the same horizontal offset as on
        // unread rows.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    color = if (isUnread) MaterialTheme.colorScheme.primary else Color.Transparent,
                    shape = CircleShape,
                ),
        )
        // The weight gives the text column the remaining width, which lets the maxLines ellipsis
        // apply within it.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text.body,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Requested locale first, then the notification's default locale, then any translation. */
fun pickTranslation(notification: Notification, localeTag: String): Translation? {
    // Example: localeTag "pt-BR" with translations for "en" and defaultLocale "en" returns the
    // "en" entry. If neither key matches, the first map value is used, and which one that is
    // depends on the map's iteration order. An empty map yields null.
    return notification.translations[localeTag]
        ?: notification.translations[notification.defaultLocale]
        ?: notification.translations.values.firstOrNull()
}

/**
 * Places the notification panel just below the bell, starting at the bell's left edge, and moves
 * it back inside the window when it would overflow on the right or at the bottom.
 */
private class NotificationPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: window width 1000, popup 320, anchor left 800 gives min(800, 680) = 680. A
        // popup wider than the window makes the bound negative, and coerceAtLeast clamps it to 0.
        val x = anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        // Example: window height 1000, popup 500, anchor bottom 900 gives min(900, 500) = 500, so
        // the popup moves up and covers the bell rather than overflow.
        val y = anchorBounds.bottom.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
