/*
 * Renders the telemedicine area as a tabbed Voyager navigator whose layout follows the window
 * width. On compact widths, or when master-detail is unavailable, a bottom bar shows; otherwise a
 * side rail shows, and on expanded widths the stack is split into a master pane and a detail pane.
 * A TelemedicineViewModel supplies the current tab and the unread flag, receives the Navigator
 * built here, and handles tab clicks from the bar or rail. The master pane is the first stack
 * item, and the detail pane is the last item above it.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwitchAccessShortcut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.not_selected_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.registration.viewModels.TelemedicineViewModel
import vet.inpulse.app.root.views.LocalChangeAccessControl
import vet.inpulse.app.shared.screens.AppScreenTabs
import vet.inpulse.app.shared.utils.InpulseNavigationBar
import vet.inpulse.app.shared.utils.InpulseNavigationRail
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.SimpleMessageScreen

class TelemedicineScreen: Screen {

    @Composable
    override fun Content() {
        // Voyager retains the screen model for this screen, so tab and unread state survive
        // recomposition.
        val screenManager = rememberScreenModel {
            TelemedicineViewModel()
        }
        val screenSizes = LocalWindowSizeClass.currentOrThrow
        val isMasterDetailAvailable = canShowMasterDetail()
        // The rail needs any non-Compact width (Medium or Expanded) plus canShowMasterDetail().
        // The bottom bar is shown exactly when the rail is not, so exactly one of them is visible.
        val showNavigationRail by remember(screenSizes, isMasterDetailAvailable) {
            derivedStateOf {
                screenSizes.widthSizeClass != WindowWidthSizeClass.Compact && isMasterDetailAvailable
            }
        }
        // Two panes need Expanded width. With Medium width and master-detail available, the rail
        // shows but the single-pane branch still renders.
        val showMasterDetailPanes by remember(screenSizes, isMasterDetailAvailable) {
            derivedStateOf {
                screenSizes.widthSizeClass == WindowWidthSizeClass.Expanded && isMasterDetailAvailable
            }
        }
        val showUnreadMessageIndicator by screenManager.hasUnreadMessages.collectAsState()
        val showingTab by screenManager.showingTab.collectAsState()

        val notSelectedText = stringResource(Res.string.not_selected_text)
        // The placeholder screen is built once and reused whenever the stack holds only the
        // master.
        val notSelected = remember {
            SimpleMessageScreen(notSelectedText)
        }
        // The navigator starts from the first screen of the showing tab's stack. first() throws on
        // an empty stack, so every tab's stack must hold at least one screen.
        Navigator(screen = showingTab.screensStack.value.first()) { masterScreensNavigator ->
            screenManager.setNavigator(masterScreensNavigator)

            // The master pane always shows the bottom item of the stack, whatever has been pushed
            // above it.
            val navigatorItem by derivedStateOf {
                masterScreensNavigator.items.first()
            }
            // The top screen above the master is the detail pane. With only the master on the
            // stack, the placeholder message shows instead, so the detail pane is never blank.
            val secondaryNavigatorItem by derivedStateOf {
                masterScreensNavigator.items.drop(1).lastOrNull() ?: notSelected
            }

            Scaffold(
                bottomBar = {
                    AnimatedVisibility(
                        visible = !showNavigationRail,
                        enter = slideInVertically { it / 2 },
                        exit = slideOutVertically { it / 2 }
                    ) {
                        // The Administrative tab is left out of the choices, and the selection is
                        // marked by matching showingTab.id.
                        InpulseNavigationBar(TelemedicineScreenTabs.entries.filter {
                            it != TelemedicineScreenTabs.Administrative
                        }, showingTab.id) {
                            // A clicked tab goes to the view model, which decides what the
                            // navigator shows next.
                            screenManager.switchTab(it)
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface,
                contentWindowInsets = WindowInsets(0)
            ) { paddingValues ->
                Row(Modifier.fillMaxSize().padding(bottom = paddingValues.calculateBottomPadding())) {
                    AnimatedVisibility(
                        visible = showNavigationRail,
                        enter = slideInHorizontally(),
                        exit = slideOutHorizontally()
                    ) {
                        // Uses the same tab list as the bottom bar, so the rail and the bar always
                        // offer identical choices.
                        val tabs = TelemedicineScreenTabs.entries.filter {
                            it != TelemedicineScreenTabs.Administrative
                        }
                        val changeAccessControl = LocalChangeAccessControl.current

                        // The unread flag is passed together with the Chats tab id. The extra
                        // change-access item is supplied only when a LocalChangeAccessControl is
                        // present and its canChangeAccess is true; otherwise null is passed.
                        InpulseNavigationRail(Modifier.fillMaxHeight(), Modifier, tabs, showingTab.id, showUnreadMessageIndicator, TelemedicineScreenTabs.Chats.id, {
                            screenManager.switchTab(it)
                        }, {}, if (changeAccessControl?.canChangeAccess == true) {
                            {
                                val changeAccessText = stringResource(Res.string.change_access)
                                NavigationRailItem(
                                    selected = false,
                                    onClick = changeAccessControl.openChangeAccess,
                                    icon = {
                                        Icon(Icons.Default.SwitchAccessShortcut, changeAccessText)
                                    },
                                    label = {
                                        Text(changeAccessText, textAlign = TextAlign.Center)
                                    }
                                )
                            }
                        } else null)
                    }

                    // Switching between the one-pane and two-pane layouts is animated because
                    // AnimatedContent is keyed on this boolean.
                    AnimatedContent(showMasterDetailPanes) { showMasterDetailPanes ->
                        if (showMasterDetailPanes) {
                            Row(Modifier.weight(1f).fillMaxHeight()) {
                                // For non-Administrative tabs, weights 1 and 2 give the master a
                                // third of the row and the detail two thirds. For example, 900 dp
                                // left after the rail splits into 300 dp and 600 dp.
                                if (showingTab !is TelemedicineScreenTabs.Administrative) {
                                    ScreenScaffold(modifier = Modifier.fillMaxHeight().weight(1f)) {
                                        AnimatedContent(navigatorItem) {
                                            it.Content()
                                        }
                                    }

                                    // The new detail screen slides in from the left, starting a
                                    // full width off-screen, while the previous one fades out.
                                    AnimatedContent(secondaryNavigatorItem, Modifier.fillMaxHeight().weight(2f), transitionSpec = { slideInHorizontally { -it } togetherWith fadeOut() }) {
                                        ScreenScaffold(Modifier.fillMaxHeight()) { _ -> it.Content() }
                                    }
                                } else {
                                    // On the Administrative tab the master pane is dropped, and
                                    // the detail item, or the placeholder, takes the whole row.
                                    AnimatedContent(secondaryNavigatorItem, Modifier.fillMaxHeight().weight(1f), transitionSpec = { slideInHorizontally { -it } togetherWith fadeOut() }) {
                                        ScreenScaffold(Modifier.fillMaxHeight()) { _ -> it.Content() }
                                    }
                                }
                            }
                        } else {
                            // In single-pane mode only the navigator's top screen is shown, so a
                            // pushed detail screen replaces the master until it is popped.
                            ScreenScaffold(modifier = Modifier.weight(1f).fillMaxHeight()) {
                                CurrentScreen()
                            }
                        }
                    }
                }
            }
        }
    }
}
