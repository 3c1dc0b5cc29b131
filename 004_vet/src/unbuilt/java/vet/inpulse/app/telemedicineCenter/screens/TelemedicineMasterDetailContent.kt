/*
 * Lays out the telemedicine area in two ways, chosen by whether the device counts as a tablet or
 * desktop. On a large screen, a side rail with three tabs sits beside a pane that shows a master
 * list and a detail area, or only the detail area when the Administrative tab is selected. On a
 * small screen, the outer Voyager navigator's current screen is shown. The master pane is rendered
 * by master, which also tells the shared HealthcareViewModel when the attendances list is shown.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.transitions.SlideTransition
import org.koin.compose.viewmodel.koinViewModel
import vet.inpulse.app.healthcareCenter.viewModels.HealthcareViewModel
import vet.inpulse.app.shared.utils.ScreenScaffold

/**
 * Reads the outer navigator from LocalNavigator, so it must run inside a Voyager Navigator or
 * currentOrThrow throws. All pane choices come from isTablet and the local showingTab state.
 */
@Composable
fun TelemedicineScreen.Content(innerPadding: PaddingValues) {
    val navigator = LocalNavigator.currentOrThrow
    val isTablet = isTabletOrDesktop()

    // Estado para controlar qual tab está sendo mostrada (para Master-Detail)
    var showingTab by remember { mutableStateOf<TelemedicineScreenTabs>(TelemedicineScreenTabs.Attendances) }

    // Estado para controlar qual "tela" está sendo mostrada no detalhe
    val detailScreen by remember { mutableStateOf<Screen>(TelemedicineEmptyScreen()) }
    // detailScreen and masterScreen are read through val delegates and nothing here assigns them,
    // so they keep their initial screens for the life of this composition.
    val masterScreen by remember { mutableStateOf<Screen>(TelemedicineScreenTabs.Attendances) }

    // Tab atual do Navigator
    val currentTabState = navigator.lastItemOrNull as? TelemedicineScreenTabs ?: TelemedicineScreenTabs.Attendances

    // Only the top inset of innerPadding is applied; the bottom and side insets are ignored here.
    Row(
        modifier = Modifier
            .fillMaxSize(1f)
            .padding(
                top = innerPadding.calculateTopPadding(),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The rail pane and the AnimatedContent below both use weight(1f), so on a tablet each
        // gets half the row width. Pressing back in the rail resets showingTab to Attendances, and
        // the rail label follows the navigator's last item, falling back to Attendances when that
        // item is not a tab.
        if (isTablet) {
            // Painel Esquerdo: Tabs de navegação
            ScreenScaffold(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                topBar = {
                    NavigationSideRail(
                        modifier = Modifier,
                        tabs = listOf<Screen>(
                            TelemedicineScreenTabs.Attendances,
                            TelemedicineScreenTabs.OnlineRequests,
                            TelemedicineScreenTabs.Administrative
                        ),
                        backBehavior = NavigatorBackBehavior.HandleInternal(
                            customBackHandler = {
                            showingTab = TelemedicineScreenTabs.Attendances
                        }),
                        leftContentFloating =   { SecondaryBodyContent(text = "${currentTabState.tabName}") },
                        floatingContent = { screen ->

                            TabNavigationItem(
                                modifier = Modifier.padding(vertical = 8.dp, horizontal = 8.dp),
                                hideIconOnBigScreen = false,
                                tab = screen,

                            )
                        }
                    )
                },

            )
        }

        // Keyed on isTablet, so the animation runs only when the device class flips, for example
        // on a window resize.
        AnimatedContent(
            targetState = isTablet,
            modifier = Modifier.weight(1f).fillMaxHeight()
        ) { showMasterDetail ->
            if (showMasterDetail) {
                // TABLET: Master-Detail com Pane Esquerdo (Tabs) e Pane Direito (Conteúdo)
                Row(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Painel Direito: Conteúdo dinâmico
                    // Mostra Administrative em tela cheia (sem master-detail)
                    if (showingTab !is TelemedicineScreenTabs.Administrative) {
                        // Within the right half, weights 1 and 2 give the master a third and the
                        // detail two thirds. On a 1200-wide row that is 600 for the rail, 200 for
                        // the master and 400 for the detail.
                        ScreenScaffold(
                            modifier = Modifier.fillMaxHeight().weight(1f)
                        ) {
                            // master is called with this scaffold content's receiver as its
                            // IStatusController.
                            master(masterScreen)
                        }
                        // The entering screen starts one full width to the left (offset -it) and
                        // slides in while the old one fades out. Each detail screen gets its own
                        // nested Navigator, so navigation inside it stays separate from the outer
                        // navigator.
                        AnimatedContent(
                            modifier = Modifier.fillMaxHeight().weight(2f),
                            targetState = detailScreen,
                            transitionSpec = {
                                val deslocaHorizontalEntrada = slideInHorizontally(
                                    initialOffsetX = { -it }
                                )
                                val deslocaHorizontalSaida = fadeOut()
                                (deslocaHorizontalEntrada togetherWith deslocaHorizontalSaida)
                            },

                            ) { screen -> Navigator(screen) { nav -> SlideTransition(nav) } }
                    } else {
                        // Tela Admin - largura cheia sem divisão
                        AnimatedContent(
                            modifier = Modifier.fillMaxHeight().weight(1f),
                            targetState = detailScreen,
                            transitionSpec = {
                                val deslocaHorizontalEntrada = slideInHorizontally(
                                    initialOffsetX = { -it }
                                )
                                val deslocaHorizontalSaida = fadeOut()
                                (deslocaHorizontalEntrada togetherWith deslocaHorizontalSaida)
                            },

                            ) { screen -> Navigator(screen) { nav -> SlideTransition(nav) } }
                    }
                }
            } else {
                // MOBILE: tela atual do Navigator
                ScreenScaffold(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                ) {
                    // CurrentScreen draws whatever screen sits on top of the outer navigator's
                    // stack.
                    CurrentScreen()
                }
            }
        }
    }
}

/**
 * Shows the given screen in its own nested Navigator and, for the attendances list, notifies the
 * view model.
 */
@Composable
fun IStatusController.master(screen: Screen) {

    val isAttendancesTab = screen is AttendancesListTab

    // koinViewModel resolves the HealthcareViewModel scoped to the current owner, so this pane and
    // other screens using that owner share one instance.
    val viewModel = koinViewModel<HealthcareViewModel>()
    if (isAttendancesTab) {
        // This call sits in the composable body, not in an effect, so every recomposition of
        // master with an AttendancesListTab sends the event again.
        viewModel.onEvent(vet.inpulse.app.healthcareCenter.viewModels.HealthcareViewModel.UpdateWhichTelemedicineContent(Unit))
    }

    // fillMaxHeight(0.3f) limits the scaffold to 30% of the height available to it.
    ScreenScaffold(modifier = Modifier.fillMaxHeight(0.3f)) { Navigator(screen) }
}
