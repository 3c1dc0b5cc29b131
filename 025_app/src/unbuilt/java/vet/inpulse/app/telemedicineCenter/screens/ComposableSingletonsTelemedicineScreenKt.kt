/*
 * Stores composable lambdas used as content slots. One fills a scaffold body with the navigator's
 * current screen, one is an empty rail column, and three draw an animated transition's target
 * screen, either bare or inside a full-size ScreenScaffold. Each is a val, so every reference
 * reuses one instance.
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

object `ComposableSingletons$TelemedicineScreenKt` {
    /**
     * CurrentScreen draws the top screen of the nearest Voyager Navigator, so this needs a
     * Navigator above it in composition.
     */
    internal val `lambda$_487760498`: @Composable (PaddingValues) -> Unit =
        @Composable
        { innerPadding ->
            CurrentScreen()
        }

    // Navigation rail content is intentionally empty
    internal val `lambda$288462579`: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    /**
     * Renders the transition's target screen directly, without the ScreenScaffold wrapper used by
     * the next two.
     */
    internal val `lambda$_874405475`: @Composable AnimatedContentScope.(Screen) -> Unit =
        @Composable { target ->
            target.Content()
        }

    /**
     * Target content goes into ScreenScaffold's content slot, filling the available space.
     */
    internal val `lambda$_571446585`: @Composable AnimatedContentScope.(Screen) -> Unit =
        @Composable { target ->
            ScreenScaffold(
            modifier = Modifier
                    .fillMaxSize()
            ) {
                target.Content()
            }
        }

    /**
     * Same body as the previous lambda but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val `lambda$_870125090`: @Composable AnimatedContentScope.(Screen) -> Unit =
        @Composable { target ->
            ScreenScaffold(
            modifier = Modifier
                    .fillMaxSize()
            ) {
                target.Content()
            }
        }
}
