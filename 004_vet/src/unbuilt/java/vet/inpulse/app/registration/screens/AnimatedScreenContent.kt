/*
 * Shows a two-pane layout when the animated flag is true and an empty scaffold when it is false,
 * and both fill the parent row through its captured RowScope. In the two-pane case the main screen
 * sits beside an animated secondary screen, and a dialog opens once the navigator holds more than
 * two screens.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.shared.utils.ScreenScaffold

/**
 * Composable lambda that renders the animated content between single and multi-screen layouts.
 */
private class AnimatedScreenContent(
    private val rowScope: RowScope,
    private val navigator: Navigator,
    private val mainScreenState: State<Screen>,
    private val secondaryScreenState: State<Screen>,
    private val totalWidthState: MutableState<Dp>,
) {
    /**
     * As an operator invoke, an instance can be called like a function taking the
     * AnimatedContentScope and target flag that an AnimatedContent content lambda receives.
     */
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        targetState: Boolean,
    ) {
        when (targetState) {
            // Modifier.weight needs a RowScope receiver, so the captured rowScope supplies it
            // here.
            true -> Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = with(rowScope) { Modifier.weight(1.0f).fillMaxHeight() },
            ) {
                // Inner weights 1 and 2 split the row one third to two thirds, e.g. 900dp gives
                // 300dp and 600dp.
                ScreenScaffold(
                    modifier = Modifier.fillMaxHeight().weight(1.0f),
                ) {
                    mainScreenState.value.Content()
                }

                // Keyed on the secondary Screen, so a change slides the new screen in from the
                // left while the old one fades out.
                AnimatedContent(
                    targetState = secondaryScreenState.value,
                    modifier = Modifier.fillMaxHeight().weight(2.0f),
                    transitionSpec = {
                        slideInHorizontally { -it } togetherWith fadeOut(targetAlpha = 0.0f)
                    },
                    content = { screen -> screen.Content() },
                )

                // More than two screens on the stack are shown in a dialog
                if (navigator.size > 2) {
                    // The empty dismiss callback means outside taps and back presses do not close
                    // the dialog.
                    Dialog(
                        onDismissRequest = {},
                        properties = DialogProperties(usePlatformDefaultWidth = false),
                    ) {
                        DialogContent(
                            totalWidthState = totalWidthState,
                            navigator = navigator,
                        )
                    }
                }
            }

            // Keeps the same weighted slot in the row, with no content.
            false -> ScreenScaffold(
                modifier = with(rowScope) { Modifier.weight(1.0f).fillMaxHeight() },
            ) {
            }
        }
    }
}
