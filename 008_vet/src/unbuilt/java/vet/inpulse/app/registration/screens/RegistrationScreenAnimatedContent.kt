/*
 * Renders the registration area inside a caller's row, as either several panes or a single pane
 * showing CompanyDataView. In the multi-pane case, the current values of two screen states fill
 * two side-by-side panes. The navigator's stack size restarts an effect that also receives the
 * dialog controller, and the screen on top of the stack is shown in a dialog. Both states, the
 * navigator and the controller come from the caller.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.util.ScreenDialogWithControllerWithoutNavigator

/**
 * Keeps the outer RowScope so that weight modifiers can still be built for children laid out
 * inside the nested Row below.
 */
internal class RegistrationScreenAnimatedContent(
    private val rowScope: RowScope,
    private val navigator: Navigator,
    private val thirdViewDialogController: DialogController,
    private val defaultDialogModifier: Modifier,
    private val mainScreenState: State<Screen>,
    private val secondaryScreenState: State<Screen>,
) {

    /**
     * Callable only with an AnimatedContentScope receiver; the flag is read on each recomposition,
     * so changing it swaps the whole layout.
     */
    @Composable
    @JvmName("invoke")
    operator fun AnimatedContentScope.invoke(useThreeViews: Boolean) {
        if (useThreeViews) {
            // Takes one weight share of the outer row at full height.
            Row(
                modifier = rowScope.run { Modifier.weight(1f) }
                    .fillMaxHeight(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Passed with the dialog controller to the navigator's effect block below.
                val maxNumberedViews = 2

                ScreenScaffold(
                    modifier = Modifier
                        .fillMaxHeight()
                        .then(rowScope.run { Modifier.weight(1f) }),
                    content = mainScreenState.asScreenView()
                )
                // The main and secondary panes split this row 1:2, so a 300 dp row gives 100 dp
                // and 200 dp; a new secondary screen slides in from the left by its full width
                // while the old one fades out.
                AnimatedContent(
                    targetState = secondaryScreenState.value,
                    transitionSpec = {
                        slideInHorizontally { -it } togetherWith fadeOut()
                    },
                    modifier = Modifier
                        .fillMaxHeight()
                        .then(rowScope.run { Modifier.weight(2f) }),
                    content = { screen ->
                        screen.asScreenView().invoke()
                    }
                )

                // Read on each recomposition; the effect restarts only when the stack size
                // changes, for example from 2 to 3 screens.
                val numberedViewsCount = navigator.size
                LaunchedEffect(
                    key1 = numberedViewsCount,
                    block = navigator.rememberEffectBlock(maxNumberedViews, thirdViewDialogController)
                )

                // Shows the top screen of the navigator stack at its own width instead of the
                // platform default dialog width.
                ScreenDialogWithControllerWithoutNavigator(
                    dialogController = thirdViewDialogController,
                    screen = navigator.lastItem,
                    modifier = defaultDialogModifier,
                    properties = DialogProperties(usePlatformDefaultWidth = false)
                )
            }
        } else {
            // This single-pane branch ignores both screen states and the navigator.
            ScreenScaffold(
                modifier = rowScope.run { Modifier.weight(1f) }
                    .fillMaxHeight(),
                content = { CompanyDataView.Content() },
            )
        }

    }
}
