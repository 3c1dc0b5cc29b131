/*
 * Reusable composable lambdas for the registration screen's Voyager navigation: two render a
 * screen during an animated transition, one of them wrapped in a scaffold, and one shows the
 * navigator's current screen.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import vet.inpulse.app.shared.utils.ScreenScaffold

object ComposableSingletonsRegistrationScreenKt {
    internal val lambda_258867992: @Composable AnimatedContentScope.(Screen) -> Unit = { s: Screen ->
        s.Content()
    }
    /**
     * Screen content placed inside a ScreenScaffold sized to fill all available space.
     */
    internal val lambda_2080874430: @Composable AnimatedContentScope.(Screen) -> Unit = { s: Screen ->
        ScreenScaffold(Modifier.fillMaxSize()) {
            s.Content()
        }
    }
    internal val lambda_435197902: @Composable (PaddingValues) -> Unit = { paddings: PaddingValues ->
        CurrentScreen()
    }
}
