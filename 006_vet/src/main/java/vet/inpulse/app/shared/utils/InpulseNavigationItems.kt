/*
 * Two Compose navigation widgets draw the same list of AppScreenTabs: a horizontal bottom bar and
 * a vertical side rail. In both, the tab whose id equals selectedTabId is drawn as selected, and a
 * click hands the tab to a callback. Neither widget changes the selection itself, so the caller
 * must update selectedTabId. The bar measures its own width and shows labels only when it is wide
 * enough. The rail reads the drawer state, window size class and unseen notification count from
 * composition locals. It adds a header button that opens the drawer, and it shrinks or hides parts
 * of itself when the window height is compact.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.navigator.currentOrThrow

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalDrawerState
import vet.inpulse.app.LocalUnseenNotificationCount
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.screens.AppScreenTabs

@Composable
fun <T : AppScreenTabs> InpulseNavigationBar(
    tabs: List<T>,
    selectedTabId: Int,
    onTabClicked: (T) -> Unit,
) {
    // This holds the bar's measured width in dp. It starts at zero, so the first frame shows no
    // labels until a size has been reported.
    var totalWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // onSizeChanged reports pixels, and the density converts them to dp so they can be compared
    // with 350dp. For example, 1080px at density 3 gives 360dp, so the labels show.
    NavigationBar(modifier = Modifier.onSizeChanged { totalWidth = with(density) { it.width.toDp() } }) {
        tabs.forEach { tab ->
            val title = stringResource(tab.label)
            NavigationBarItem(
                selected = selectedTabId == tab.id,
                onClick = { onTabClicked(tab) },
                icon = {
                    Icon(
                        imageVector = tab.icon(),
                        contentDescription = title,
                        modifier = Modifier.size(24.dp),
                    )
                },
                label = {
                    AnimatedContent(targetState = totalWidth >= 350.dp) {
                        // Below 350dp the label slot stays empty and each item shows only its
                        // icon. AnimatedContent animates the switch between the two states.
                        if (it) {
                            // Full width with centred text lets a long title wrap onto a second
                            // line before it is cut off with an ellipsis.
                            Text(
                                text = title,
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                    }
                },
            )
        }
    }
}

@Composable
fun <T : AppScreenTabs> InpulseNavigationRail(
    modifier: Modifier,
    testTagModifier: Modifier = Modifier,
    tabs: List<T>,
    selectedTabId: Int,
    showBadge: Boolean = false,
    badgeTabId: Int? = null,
    onSelectedTab: (T) -> Unit,
    extraHeader: @Composable ColumnScope.() -> Unit,
    bottomContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // currentOrThrow fails when no ancestor has provided the value, so the rail can only be used
    // inside a tree that supplies a drawer state and a window size class.
    val drawerState = LocalDrawerState.currentOrThrow
    val scope = rememberCoroutineScope()
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // The remember is keyed on windowSizeClass, so the compact flag is rebuilt whenever a new size
    // class arrives.
    val heightCompactMode by remember(windowSizeClass) {
        derivedStateOf {
            windowSizeClass.heightSizeClass == WindowHeightSizeClass.Compact
        }
    }
    val density = LocalDensity.current

    BoxWithConstraints {
        NavigationRail(
            modifier = modifier
                .width(IntrinsicSize.Min),
            header = {
                val unseenNotificationCount = LocalUnseenNotificationCount.current
                IconButton(
                    onClick = {
                        scope.launch {
                            // open() is a suspend call, so it runs in the rail's coroutine scope.
                            // That scope is cancelled when the rail leaves composition.
                            drawerState.open()
                        }
                    },
                    modifier = testTagModifier,
                ) {
                    BadgedBox(
                        badge = {
                            if (unseenNotificationCount > 0) {
                                // The count badge appears only when the count is positive. A count
                                // of zero or less leaves the icon without a badge.
                                Badge { Text(unseenNotificationCount.toString()) }
                            }
                        },
                        content = ComposableSingletonsInpulseNavigationItems.`lambda$72694137`,
                    )
                }
                extraHeader()
            },
        ) {
            tabs.forEach { tab ->
                val title = stringResource(tab.label)
                // For the dot badge, showBadge must be true. A null badgeTabId marks every tab;
                // otherwise only the tab with that id is marked. For example, showBadge true with
                // badgeTabId 2 marks only tab 2.
                val shouldShowBadge =
                    showBadge && (badgeTabId == null || badgeTabId == tab.id)
                // In compact height the minimum item height drops from 56dp to 36dp, so more tabs
                // fit vertically. The test tag is built from the localized title, so tags change
                // with the locale.
                val navItemModifier = Modifier
                    .defaultMinSize(minHeight = if (heightCompactMode) 36.dp else 56.dp)
                    .testTag("nav_item_$title")
                NavigationRailItem(
                    selected = selectedTabId == tab.id,
                    onClick = { onSelectedTab(tab) },
                    icon = {
                        AnimatedContent(targetState = shouldShowBadge) {
                            if (it) {
                                with(density) {
                                    BadgedBox(badge = { Badge() }) {
                                        Icon(
                                            imageVector = tab.icon(),
                                            contentDescription = title,
                                            modifier = Modifier.size(24.dp),
                                        )
                                    }
                                }
                            } else {
                                // Without a badge the same 24dp icon is drawn directly, matching
                                // the badged icon's size.
                                Icon(
                                    imageVector = tab.icon(),
                                    contentDescription = title,
                                    modifier = Modifier.size(24.dp),
                                )
                            }
                        }
                    },
                    modifier = navItemModifier,
                    label = {
                        if (!heightCompactMode)
                            Text(text = title, textAlign = TextAlign.Center)
                    },
                )
            }
            // In compact height the bottom content is left out entirely, not just shrunk.
            if (bottomContent != null && !heightCompactMode) {
                // The weighted spacer takes up the leftover height and pushes the bottom content
                // to the rail's lower edge.
                Spacer(Modifier.weight(1f))
                bottomContent()
            }
        }
    }
}
