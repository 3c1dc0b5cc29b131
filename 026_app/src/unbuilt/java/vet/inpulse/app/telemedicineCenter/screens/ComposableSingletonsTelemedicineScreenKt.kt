/*
 * Holds ready-made composable lambdas for showing Voyager screens: one draws a transition's target
 * screen directly, two wrap it in a full-size ScreenScaffold, and one shows the navigator's
 * current screen.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import vet.inpulse.app.shared.utils.ScreenScaffold

internal object `ComposableSingletons$TelemedicineScreenKt` {
    // Navigation rail content; intentionally empty.
    internal val `lambda$288462579`: @Composable (ColumnScope.() -> Unit) = {}

    /**
     * Draws the target screen with no wrapper, so its size and insets come only from the screen's
     * own content.
     */
    internal val `lambda$_874405475`: @Composable (AnimatedContentScope.(Screen) -> Unit) =
        { targetState ->
            targetState.Content()
        }

    /**
     * Same body as the next lambda, so either one gives identical output.
     */
    internal val `lambda$_571446585`: @Composable (AnimatedContentScope.(Screen) -> Unit) =
        { targetState ->
            ScreenScaffold(Modifier.fillMaxSize()) {
                targetState.Content()
            }
        }

    internal val `lambda$_870125090`: @Composable (AnimatedContentScope.(Screen) -> Unit) =
        { targetState ->
            ScreenScaffold(Modifier.fillMaxSize()) {
                targetState.Content()
            }
        }

    /**
     * The PaddingValues argument is ignored, so CurrentScreen gets no inset from the caller's
     * padding.
     */
    internal val `lambda$_487760498`: @Composable ((PaddingValues) -> Unit) =
        {
            CurrentScreen()
        }
}
