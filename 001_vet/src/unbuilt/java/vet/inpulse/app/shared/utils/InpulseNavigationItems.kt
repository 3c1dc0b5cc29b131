/*
 * Builds the app's two tab navigation layouts with Compose: a bottom bar and a side rail. Both
 * take a list of AppScreenTabs and mark as selected each tab whose id equals selectedTabId. A
 * click hands the tab back to the caller through a callback, so the selection change is left to
 * the caller. The bar measures its own width and passes that state to every NavigationItemLabel.
 * The rail adds a header button that toggles a drawer taken from a composition local, can badge
 * one tab, and hides labels when the window height is compact.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalDrawerState
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.screens.AppScreenTabs

/**
 * Items follow list order, and selection compares ids only, so tabs that share an id are all shown
 * as selected together.
 */
@Composable
fun <T : AppScreenTabs> InpulseNavigationBar(
    tabs: List<T>,
    selectedTabId: Int,
    onTabClicked: (tab: T) -> Unit
) {
    // Starts at 0.dp until the first layout pass reports a size, and is held as state so whatever
    // reads it updates when the bar's width changes.
    val totalWidth = remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // onSizeChanged reports pixels, so density converts them to dp; for example, 1080 px at
    // density 2.625 gives about 411 dp.
    NavigationBar(
        modifier = Modifier.onSizeChanged { totalWidth.value = with(density) { it.width.toDp() } }
    ) {
        tabs.forEach { tab ->
            val title = stringResource(tab.label)
            NavigationBarItem(
                selected = selectedTabId == tab.id,
                onClick = { onTabClicked(tab) },
                icon = {
                    Icon(
                        painter = painterResource(tab.icon),
                        contentDescription = title
                    )
                },
                label = { NavigationItemLabel(totalWidth, title) }
            )
        }
    }
}

/**
 * testTagModifier is passed unchanged to the header item and to every tab item.
 */
@Composable
fun <T : AppScreenTabs> InpulseNavigationRail(
    modifier: Modifier,
    testTagModifier: Modifier? = Modifier,
    tabs: List<T>,
    selectedTabId: Int,
    showBadge: Boolean = false,
    badgeTabId: Int? = null,
    onSelectedTab: (tab: T) -> Unit,
    extraHeader: @Composable ColumnScope.() -> Unit
) {
    // currentOrThrow fails at composition if no drawer state or window size class has been
    // provided above this rail.
    val drawerState = LocalDrawerState.currentOrThrow
    // The scope is cancelled when the rail leaves composition, which also stops any drawer
    // animation still running.
    val scope = rememberCoroutineScope()
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // Keyed on windowSizeClass, so a new size class rebuilds the derived value; it is true only
    // for a compact height class, such as a phone in landscape.
    val heightCompactMode = remember(windowSizeClass) {
        derivedStateOf {
            windowSizeClass.heightSizeClass == WindowHeightSizeClass.Compact
        }
    }
    val density = LocalDensity.current
    BoxWithConstraints {
        // IntrinsicSize.Min limits the rail's width to the narrowest width its content allows.
        NavigationRail(
            modifier = modifier
                .width(IntrinsicSize.Min),
            header = {
                NavigationItem(
                    onClick = {
                        scope.launch {
                            drawerState.apply {
                                // Toggles the drawer: a closed drawer opens, and any other state
                                // closes it.
                                if (isClosed) open() else close()
                            }
                        }
                    },
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = null
                        )
                    },
                    selected = false,
                    testTagModifier = testTagModifier,
                )
                extraHeader()
            },
            content = {
                tabs.forEach { tab ->
                    val title = stringResource(tab.label)
                    NavigationItem(
                        onClick = { onSelectedTab(tab) },
                        icon = {
                            if (showBadge && tab.id == badgeTabId) {
                                // Shown only when showBadge is set and the id matches; a null
                                // badgeTabId never equals an Int id, so no tab gets a badge.
                                BadgedBox(badge = { Badge() }) {
                                    Icon(
                                        modifier = Modifier.padding(vertical = 4.dp),
                                        painter = painterResource(tab.icon),
                                        contentDescription = title
                                    )
                                }
                            }
                            else {
                                Icon(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    painter = painterResource(tab.icon),
                                    contentDescription = title
                                )
                            }
                        },
                        selected = (selectedTabId == tab.id),
                        label = title,
                        testTagModifier = testTagModifier,
                        hideLabel = heightCompactMode.value
                    )
                }
            }
        )
    }
}
