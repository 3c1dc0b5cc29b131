/*
 * Holds composable lambdas for registration navigation as top-level values, so every caller shares
 * one instance of each. The two animated variants take the target Screen from an
 * AnimatedContentScope, showing it either bare or inside a full-size ScreenScaffold.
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

// Shows the animated target screen directly.
internal val registrationAnimatedContent: @Composable AnimatedContentScope.(Screen) -> Unit = { targetState ->
    targetState.Content()
}

// Shows the animated target screen inside a full-size scaffold.
internal val registrationScaffoldedAnimatedContent: @Composable AnimatedContentScope.(Screen) -> Unit = { targetState ->
    ScreenScaffold(Modifier.fillMaxSize()) {
        targetState.Content()
    }
}

/**
 * CurrentScreen takes the screen from the enclosing navigator, so this must be composed where a
 * navigator is present.
 */
internal val registrationCurrentScreenContent: @Composable (PaddingValues) -> Unit = {
    CurrentScreen()
}
