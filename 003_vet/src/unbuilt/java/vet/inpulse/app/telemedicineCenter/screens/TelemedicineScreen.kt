/*
 * Shows the telemedicine area as a Voyager screen whose layout follows the window width: narrow
 * windows get a bottom navigation bar, wider ones get a navigation rail, and expanded windows
 * split into master and detail panes. A TelemedicineViewModel provides the current tab and the
 * unread-message flag as collected state, and it receives the Navigator and every tab switch. The
 * current tab's screen stack seeds a Navigator. The first item of that Navigator is drawn as the
 * master pane. The last item after the first is drawn as the detail pane, or a placeholder message
 * when there is none.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.not_selected_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.registration.viewModels.TelemedicineViewModel
import vet.inpulse.app.shared.utils.InpulseNavigationBar
import vet.inpulse.app.shared.utils.InpulseNavigationRail
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.SimpleMessageScreen

class TelemedicineScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions instead
        // of building a new one each time.
        val screenManager = rememberScreenModel { TelemedicineViewModel() }

        // currentOrThrow throws if no enclosing composition provides a window size class.
        val windowSizeClass = localWindowSizeClass.currentOrThrow
        val canShowMDPane = canShowMasterDetail()
        // The rail replaces the bottom bar at Medium or Expanded width, but only when
        // canShowMasterDetail also allows it. For example, Medium width with canShowMDPane true
        // shows the rail with a single pane, because split panes also need Expanded width. Both
        // values are remember keys, so the derived state is rebuilt when either changes.
        val showNavigationRail by remember(windowSizeClass, canShowMDPane) {
            derivedStateOf {
                windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact && canShowMDPane
            }
        }
        val showMDPanes by remember(windowSizeClass, canShowMDPane) {
            derivedStateOf {
                windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded && canShowMDPane
            }
        }

        // This flag is passed to the rail only. The bottom bar does not receive it.
        val hasUnreadMessages by screenManager.hasUnreadMessages.collectAsState()

        val showingTab by screenManager.showingTab.collectAsState()

        val notSelectedText = stringResource(Res.string.not_selected_text)
        // The placeholder is built once, so it keeps the text that was read on the first
        // composition.
        val notSelectedScreen = remember {
            SimpleMessageScreen(notSelectedText)
        }

        // The navigator starts from the first screen of the showing tab's stack. first() throws if
        // that stack is empty.
        Navigator(
            showingTab.screensStack
                .value
                .first(),
        ) { navigator ->
            screenManager.setNavigator(navigator)

            // Example: a stack of [A, B, C] gives master A and detail C. A stack of [A] gives
            // master A, and the detail falls back to the placeholder screen.
            val masterScreen by derivedStateOf { navigator.items.first() }
            val detailScreen by derivedStateOf { navigator.items.drop(1).lastOrNull() ?: notSelectedScreen }

            Scaffold(
                bottomBar = {
                    AnimatedVisibility(
                        visible = !showNavigationRail,
                        enter = slideInVertically(
                            initialOffsetY = { it / 2 }
                        ),
                        exit = slideOutVertically(
                            targetOffsetY = { it / 2 }
                        )
                    ) {
                        // The Administrative tab is left out of the choices here. The rail's list
                        // below leaves it out in the same way.
                        InpulseNavigationBar(
                            TelemedicineScreenTabs.entries.filter {
                                it != TelemedicineScreenTabs.Administrative
                            },
                            showingTab.id
                        ) { tab -> screenManager.switchTab(tab) }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface
            ) { padding ->
                Row(
                    Modifier
                        .padding(
                            bottom = padding.calculateBottomPadding()
                        )
                        .fillMaxSize(),
                ) {
                    // Both this block and the bottom bar read showNavigationRail with opposite
                    // conditions, so exactly one of the two navigation controls is visible at a
                    // time.
                    AnimatedVisibility(
                        visible = showNavigationRail,
                        enter = slideInHorizontally(),
                        exit = slideOutHorizontally()
                    ) {
                        // The tab list and the switch callback match those given to the bottom
                        // bar, so both controls change tabs through the same view model call.
                        InpulseNavigationRail(
                            modifier = Modifier.fillMaxHeight(),
                            Modifier,
                            tabs = TelemedicineScreenTabs.entries.filter {
                                it != TelemedicineScreenTabs.Administrative
                            },
                            showingTab = showingTab.id,
                            hasUnreadMessages = hasUnreadMessages,
                            helpTab = TelemedicineScreenTabs.Chats.id,
                            { tab ->
                                screenManager.switchTab(tab)
                            }
                        ) {
                        }
                    }

                    // AnimatedContent animates the change between the split layout and the
                    // single-pane layout whenever showMDPanes flips.
                    AnimatedContent(showMDPanes) { isMD ->
                        if (isMD) {
                            Row(Modifier.weight(1f).fillMaxHeight()) {
                                // Non-Administrative tabs split the width 1:2, so the master pane
                                // gets one third and the detail pane gets two thirds. The
                                // Administrative tab instead shows only the detail pane, across
                                // the full width.
                                if (showingTab !is TelemedicineScreenTabs.Administrative) {
                                    ScreenScaffold(
                                        modifier = Modifier.fillMaxHeight().weight(1f),
                                        content = {
                                            AnimatedContent(
                                                targetState = masterScreen
                                            ) {
                                                it.Content()
                                            }
                                        }
                                    )

                                    // When the detail screen changes, the new one slides in from
                                    // the left by its full width while the old one fades out.
                                    AnimatedContent(
                                        modifier = Modifier.fillMaxHeight().weight(2f),
                                        targetState = detailScreen,
                                        transitionSpec = {
                                            slideInHorizontally { -it } togetherWith fadeOut()
                                        }
                                    ) {
                                        it.Content()
                                    }
                                } else {
                                    AnimatedContent(
                                        modifier = Modifier.fillMaxHeight().weight(1f),
                                        targetState = detailScreen,
                                        transitionSpec = {
                                            slideInHorizontally { -it } togetherWith fadeOut()
                                        }
                                    ) {
                                        it.Content()
                                    }
                                }
                            }
                        } else {
                            // In single-pane mode, CurrentScreen draws only the top of the
                            // navigator stack, so the detail screen covers the master screen
                            // instead of sitting beside it.
                            ScreenScaffold(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                content = {
                                    CurrentScreen()
                                }
                            )
                        }
                    }

                }
            }
        }
    }
}
