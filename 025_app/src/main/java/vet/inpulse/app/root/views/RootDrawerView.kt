/*
 * Builds the app's root screen: a modal navigation drawer whose sheet shows a theme icon, the
 * signed-in account with a notification bell, the sync status and four navigation entries, wrapped
 * around caller-supplied content. The composable holds no state of its own; every value arrives as
 * a parameter, and the sheet's actions leave through the given callbacks, so the caller owns auth,
 * sync and notification state. The same drawer state and unseen count are also provided to the
 * content through composition locals, so nested screens can read them without receiving them as
 * parameters.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.UInt
import kotlin.time.Instant
import vet.inpulse.app.appLogModule
import vet.inpulse.app.LocalDrawerState
import vet.inpulse.app.LocalUnseenNotificationCount
import vet.inpulse.app.shared.auth.AuthView
import vet.inpulse.app.shared.views.lotties.InpSnackbarHost
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.notifier.Notification
import vet.inpulse.shared.log.LoggerInterface

private val logger: LoggerInterface = appLogModule.getLogger("RootDrawerView")

/**
 * Parameters are grouped by the sheet section that consumes them; nullable values such as
 * pictureUrl and lastSyncedAt are passed through unchanged, while a null syncStatus removes the
 * sync section.
 */
@Composable
fun RootDrawerView(
    // auth
    personName: String,
    email: String,
    accessName: String,
    isOrg: Boolean,
    pictureUrl: String?,
    darkMode: Boolean,
    // sync
    isTelemedicineCenter: Boolean,
    syncStatus: SyncProgress?,
    lastSyncedAt: Instant?,
    hasPendingChanges: Boolean,
    // drawer
    drawerState: DrawerState,
    snackbarHostState: SnackbarHostState,
    showChangeAccessButton: Boolean,
    // notification bell
    unseenNotificationCount: Int,
    unseenNotificationIds: Set<UInt>,
    notifications: List<Notification>,
    notificationLocaleTag: String,
    onMarkNotificationAsRead: (UInt) -> Unit,
    onMarkAllNotificationsAsRead: () -> Unit,
    onOpenNotificationCenter: () -> Unit,
    onChangeAccessRequested: () -> Unit,
    onSignOutRequest: () -> Unit,
    onStartSyncRequest: () -> Unit,
    onOpenSyncStatusDetailsRequest: () -> Unit,
    onForceSyncRequest: () -> Unit,
    onCancelSyncRequest: () -> Unit,
    onOpenOrgManagerRequest: () -> Unit,
    onTelemedicineControlRequest: () -> Unit,
    onScreenRequest: (RootDrawerScreenRequest) -> Unit,
    // slot
    content: @Composable () -> Unit,
) {
    // The test tag is applied to the whole drawer container rather than a single button, so UI
    // tests that look up this tag find the full drawer.
    ModalNavigationDrawer(
        drawerState = drawerState,
        modifier = Modifier
            .fillMaxHeight()
            .testTag("navRailButton"),
        drawerContent = {
            ModalDrawerSheet {
                // A LazyColumn lets the sheet scroll when its sections exceed the screen height;
                // the order of the item blocks below is the order shown from top to bottom.
                LazyColumn(modifier = Modifier.fillMaxHeight()) {
                    // theme icon
                    item {
                        // When darkMode flips, the old and new ThemeIcon cross-fade; the content
                        // lambda ignores its state argument, so ThemeIcon is not given the value.
                        // systemBarsPadding keeps this first item clear of the status bar.
                        AnimatedContent(
                            targetState = darkMode,
                            transitionSpec = { fadeIn() togetherWith fadeOut() }
                        ) { _ ->
                            ThemeIcon(modifier = Modifier.systemBarsPadding())
                        }
                    }

                    // logged in user
                    item {
                        // Some callbacks are renamed on the way in (onChangeAccessRequested
                        // becomes onChangeAccessRequest, onSignOutRequest becomes
                        // onLogoutRequest); the trailing lambda is a slot in which AuthView places
                        // the notification bell.
                        AuthView(
                            modifier = Modifier
                                .padding(start = 16.dp, end = 24.dp, bottom = 8.dp)
                                .fillMaxWidth(),
                            personName = personName,
                            email = email,
                            accessName = accessName,
                            isOrg = isOrg,
                            pictureUrl = pictureUrl,
                            showChangeAccessButton = showChangeAccessButton,
                            onChangeAccessRequest = onChangeAccessRequested,
                            onLogoutRequest = onSignOutRequest,
                            onTelemedicineControlRequest = onTelemedicineControlRequest,
                            onOpenOrgManagerRequest = onOpenOrgManagerRequest,
                        ) {
                            // notification bell
                            NotificationBellButton(
                                unseenCount = unseenNotificationCount,
                                unseenIds = unseenNotificationIds,
                                notifications = notifications,

                                localeTag = notificationLocaleTag,
                                onMarkAsRead = onMarkNotificationAsRead,
                                onMarkAllAsRead = onMarkAllNotificationsAsRead,
                                onOpenCenter = onOpenNotificationCenter,
                            )
                        }
                    }

                    // sync status
                    item {
                        // The item always exists but emits nothing unless both checks pass:
                        // isTelemedicineCenter = false with syncStatus = null shows no sync view,
                        // and isTelemedicineCenter = true hides it whatever the status.
                        if (!isTelemedicineCenter) {
                            syncStatus?.let { status ->
                                SyncStatusView(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 16.dp, end = 24.dp, bottom = 8.dp),
                                    syncStatus = status,
                                    lastSyncedAt = lastSyncedAt,
                                    hasPendingChanges = hasPendingChanges,
                                    onStartSyncRequest = onStartSyncRequest,
                                    onOpenSyncStatusDetailsRequest = onOpenSyncStatusDetailsRequest,
                                    onForceSyncRequest = onForceSyncRequest,
                                    onCancelSyncRequest = onCancelSyncRequest

                                )
                            }
                        }
                    }


                    // devices
                    item {
                        // The divider lives in the same item as Devices, so it separates the
                        // account and sync block from the navigation entries and scrolls together
                        // with them.
                        HorizontalDivider(modifier = Modifier.fillMaxWidth())
                        // selected is fixed at false, so no entry is ever highlighted; the click
                        // only reports DEVICES, and this code does not close the drawer.
                        NavigationDrawerItem(
                            label = { Text("Devices") },
                            icon = { Icon(Icons.Outlined.Devices, null) },
                            selected = false,
                            onClick = { onScreenRequest(RootDrawerScreenRequest.DEVICES) }
                        )
                    }

                    // create org.
                    item {
                        // Reports CREATE_ORG through the same onScreenRequest callback as the
                        // other entries.
                        NavigationDrawerItem(
                            label = { Text("Create a clinic") },
                            icon = { Icon(Icons.Outlined.CorporateFare, null) },
                            selected = false,
                            onClick = { onScreenRequest(RootDrawerScreenRequest.CREATE_ORG) }
                        )
                    }

                    // settings
                    item {
                        // Reports SETTINGS; like every entry here, it has a text label and passes
                        // null as the icon's content description.
                        NavigationDrawerItem(
                            label = { Text("Settings") },
                            icon = { Icon(Icons.Outlined.Settings, null) },
                            selected = false,
                            onClick = { onScreenRequest(RootDrawerScreenRequest.SETTINGS) }
                        )
                    }

                    // about
                    item {
                        // Last entry of the sheet; it reports ABOUT.
                        NavigationDrawerItem(
                            label = { Text("About") },
                            icon = { Icon(Icons.Outlined.Info, null) },
                            selected = false,
                            onClick = { onScreenRequest(RootDrawerScreenRequest.ABOUT) }
                        )
                    }
                }
            }
        },
    ) {
        // The Scaffold's inner padding is discarded, so the content receives no insets from it.
        // The snackbar host is bound to the caller's snackbarHostState, so snackbars shown through
        // that state appear here.
        Scaffold(snackbarHost = { InpSnackbarHost(snackbarHostState) }) { _ ->
            CompositionLocalProvider(
                LocalDrawerState provides drawerState,
                LocalUnseenNotificationCount provides unseenNotificationCount,
            ) {
                // Only code inside this provider block reads these values from LocalDrawerState
                // and LocalUnseenNotificationCount; the drawer sheet above lies outside it and
                // gets the same data through parameters instead.
                content()
            }
        }
    }
}
