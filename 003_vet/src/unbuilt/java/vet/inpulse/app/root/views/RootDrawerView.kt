/*
 * Builds the app's root screen: a modal navigation drawer that wraps the caller's content in a
 * Scaffold with a snackbar host. The drawer is one scrolling list: a logo that crossfades with
 * dark mode, the account summary, an optional sync status panel, then Devices, Settings and About
 * entries. All displayed data arrives as parameters, and every user action is passed back through
 * a callback, so the composable keeps no state of its own beyond the logo animation. The same
 * drawerState both drives the drawer and is exposed to the wrapped content through
 * localDrawerState.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.appLogModule
import vet.inpulse.app.localDrawerState
import vet.inpulse.app.shared.auth.AuthView
import vet.inpulse.app.shared.views.lotties.InpSnackbarHost
import vet.inpulse.core.client.cloudSync.SyncProgress

private val logger = appLogModule.getLogger("RootDrawerView")
/**
 * Callers must hoist drawerState and snackbarHostState so they survive recomposition. Whatever
 * DrawerState is passed here is the instance the content later reads from localDrawerState, so
 * opening or closing it from inside a screen moves this drawer.
 */
@Composable
fun RootDrawerView(
    personName: String,
    email: String,
    accessName: String,
    isOrg: Boolean,
    pictureUrl: String?,
    darkMode: Boolean,
    isTelemedicineCenter: Boolean,
    syncStatus: SyncProgress?,
    drawerState: DrawerState,
    snackbarHostState: SnackbarHostState,
    showChangeAccessButton: Boolean,
    onChangeAccessRequested: () -> Unit,
    onSignOutRequest: () -> Unit,
    onStartSyncRequest: () -> Unit,
    onOpenSyncStatusDetailsRequest: () -> Unit,
    onForceSyncRequest: () -> Unit,
    onCancelSyncRequest: () -> Unit,
    onScreenRequest: (RootDrawerScreenRequest) -> Unit,
    content: @Composable () -> Unit,
) {
    // The testTag is set on the whole drawer container, not on a single button.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // fillMaxHeight with a LazyColumn lets the drawer scroll when its items are taller
                // than the screen. Each item block below is a separate lazy item, composed only
                // when it is visible.
                LazyColumn(
                    modifier = Modifier.fillMaxHeight()
                ) {
                    item {
                        // The logo is keyed on darkMode, so a theme change swaps it with a
                        // crossfade rather than a jump. togetherWith runs both animations at once;
                        // for example, going from false to true fades logo_light out while
                        // logo_dark fades in over the same span.
                        AnimatedContent(
                            targetState = darkMode,
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                        ) {
                            // it is the state this content slot was built for, not the live
                            // darkMode value. This lets the outgoing and incoming logos each keep
                            // their own image during the transition.
                            if (it) {
                                Image(
                                    painter = painterResource(
                                        Res.drawable.logo_dark
                                    ),
                                    contentDescription = "inPulse app logo",
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillWidth
                                )
                            } else {
                                Image(
                                    painter = painterResource(
                                        Res.drawable.logo_light
                                    ),
                                    contentDescription = "inPulse app logo",
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillWidth
                                )
                            }
                        }
                    }
                    // The account block uses the same 16dp start, 24dp end and 8dp bottom padding
                    // as the sync panel, so the two line up. Sign-out and change-access actions
                    // are forwarded unchanged to the caller.
                    item {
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
                            onSignOutRequest = onSignOutRequest,
                            onChangeAccessRequested = onChangeAccessRequested
                        )
                    }
                    item {
                        // The sync panel is left out for a telemedicine center, or while no
                        // progress value is available yet. In either case the lazy item still
                        // exists but emits nothing.
                        if (!isTelemedicineCenter && syncStatus != null) {
                            SyncStatusView(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, end = 24.dp, bottom = 8.dp),
                                progress = syncStatus,
                                onStartRequest = onStartSyncRequest,
                                onShowDetailsRequest = onOpenSyncStatusDetailsRequest,
                                onForceRequest = onForceSyncRequest,
                                onCancelRequest = onCancelSyncRequest,
                            )
                        }
                    }
                    // The divider shares a lazy item with the Devices entry, so the two are laid
                    // out and scrolled as one unit.
                    item {
                        HorizontalDivider(
                            modifier = Modifier.fillMaxWidth()
                        )
                        // selected is hard-coded to false, so no entry is ever highlighted as the
                        // current screen. The click only reports the enum constant; it does not
                        // close drawerState, so closing the drawer after navigation is up to the
                        // onScreenRequest handler.
                        NavigationDrawerItem(
                            label = {
                                Text(
                                    text = Strings.mainMenu.devices.value
                                )
                            },
                            selected = false,
                            icon = {
                                Icon(
                                    painter = painterResource(Res.drawable.device_in_ui),
                                    contentDescription = "Devices"
                                )
                            },
                            onClick = { onScreenRequest(RootDrawerScreenRequest.DEVICES) }
                        )
                    }
                    item {
                        // Like Devices, this entry only forwards SETTINGS to onScreenRequest and
                        // leaves drawer state unchanged.
                        NavigationDrawerItem(
                            label = {
                                Text(
                                    text = Strings.mainMenu.settings.value
                                )
                            },
                            selected = false,
                            icon = {
                                Icon(
                                    painter = painterResource(Res.drawable.settings_in_ui),
                                    contentDescription = "Settings"
                                )
                            },
                            onClick = { onScreenRequest(RootDrawerScreenRequest.SETTINGS) }
                        )
                    }
                    item {
                        // Last list entry; it forwards ABOUT, and nothing is placed after it in
                        // the drawer.
                        NavigationDrawerItem(
                            label = {
                                Text(
                                    text = Strings.mainMenu.about.value
                                )
                            },
                            selected = false,
                            icon = {
                                Icon(
                                    painter = painterResource(Res.drawable.info_in_ui),
                                    contentDescription = "About"
                                )
                            },
                            onClick = { onScreenRequest(RootDrawerScreenRequest.ABOUT) }
                        )
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxHeight()
            .testTag("navRailButton"),
        drawerState = drawerState
    ) {
        // Snackbars posted to the caller's snackbarHostState are shown here through
        // InpSnackbarHost, above whatever screen content is currently shown.
        Scaffold(
            snackbarHost = {
                InpSnackbarHost(
                    snackbarHostState = snackbarHostState
                )
            }
        ) {
            // Providing drawerState through a composition local lets nested screens reach the
            // drawer without passing it through every parameter list.
            CompositionLocalProvider(
                localDrawerState provides drawerState,
            ) {
                // The caller's content is composed inside the provider, so anything below it that
                // reads localDrawerState sees this drawer's state.
                content()
            }
        }
    }
}
