/*
 * Lays out the registration screen from a Voyager navigator stack. The first stack entry becomes
 * the main pane, and the second entry becomes the detail pane, or a placeholder message screen
 * when there is none. A Scaffold hosts the bottom bar, the FAB, a sliding navigation rail and the
 * panes. The Scaffold's measured width is written into the shared totalWidth state.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.shared.utils.SimpleMessageScreen
import vet.inpulse.app.shared.window.DialogController

/**
 * Holds state owned by the caller: the State parameters are only read here, while totalWidth is
 * written on every size change.
 */
class RegistrationScreenContent(
    private val viewModel: RegistrationViewModel,
    private val notSelectedScreen: SimpleMessageScreen,
    private val showNavigationRail: State<Boolean>,
    private val totalWidth: MutableState<Dp>,
    private val showingTab: State<RegistrationScreenTabs>,
    private val showMasterDetailPanes: State<Boolean>,
    private val thirdViewDialogController: DialogController,
    private val defaultDialogModifier: Modifier,
) {
    @Composable
    operator fun invoke(navigator: Navigator) {
        // Runs on every recomposition, so the view model is handed the navigator before any
        // stack-derived value is read.
        viewModel.setNavigator(navigator)

        // Keyed on navigator.items, so a new stack list rebuilds the derived state; first()
        // requires the stack to be non-empty.
        val mainScreen = remember(navigator.items) {
            derivedStateOf {
                navigator.items.first()
            }
        }

        val secondaryScreen = remember(navigator.items) {
            derivedStateOf {
                // For example, the stack [A] yields notSelectedScreen and [A, B, C] yields B;
                // entries past the second are never shown here.
                navigator.items.getOrNull(1) ?: notSelectedScreen
            }
        }


        // The FAB appears only with a single screen on the stack and the rail hidden; for example,
        // size 2 gives false.
        val shouldShowFab = remember(navigator.size, showNavigationRail.value) {
            derivedStateOf {
                navigator.size == 1 && !showNavigationRail.value
            }
        }

        val density = LocalDensity.current

        Scaffold(
            modifier = Modifier
                .onSizeChanged {
                    // onSizeChanged reports pixels; converting through the density stores dp.
                    totalWidth.value = with(density) { it.width.toDp() }
                }
                .testTag("registrationScreenScaffold"),
            bottomBar = { RegistrationScreenBottomBar(showNavigationRail, viewModel, showingTab) },
            floatingActionButton = { RegistrationScreenFab(shouldShowFab, viewModel) },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { scaffoldInnerPadding ->
            Row(
                modifier = Modifier
                    .padding(bottom = scaffoldInnerPadding.calculateBottomPadding())
                    .fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                // The rail slides in and out horizontally as showNavigationRail changes, which
                // shifts the panes beside it in the Row.
                AnimatedVisibility(
                    showNavigationRail.value,
                    enter = slideInHorizontally(),
                    exit = slideOutHorizontally(),
                ) {
                    RegistrationScreenNavigationRail(viewModel, showingTab)
                }

                // Flipping showMasterDetailPanes animates between pane layouts; the lambda ignores
                // its target value and passes the Row scope explicitly.
                AnimatedContent(
                    targetState = showMasterDetailPanes.value,
                ) {
                    RegistrationScreenDetailPanes(
                        this@Row,
                        navigator,
                        thirdViewDialogController,
                        defaultDialogModifier,
                        mainScreen.value,
                        secondaryScreen.value
                    )
                }
            }
        }
    }
}
