package vet.inpulse.app.util

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator

/**
 * Holds one shared Navigator content lambda so callers reuse it instead of recreating it each
 * composition.
 */
object ComposableSingletonsDialogsKt {
    // Navigator content that shows the navigator's current screen
    internal val `lambda-1038753016`: @Composable (Navigator) -> Unit =
        {
            CurrentScreen()
        }
}
