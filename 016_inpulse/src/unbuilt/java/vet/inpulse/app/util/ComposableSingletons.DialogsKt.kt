/*
 * Holds one composable lambda that shows the navigator's current screen, leaving its Navigator
 * argument unused.
 */
package vet.inpulse.app.util

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator

object `ComposableSingletons$DialogsKt` {
    internal val `lambda$_729658659`: @Composable (Navigator) -> Unit = {
        CurrentScreen()
    }
}
