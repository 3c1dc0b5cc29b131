package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen

/**
 * A screen that shows nothing; a navigator resting on it has no screen to show.
 */
object EmptyScreen : Screen {
    /**
     * Draws nothing, so composing it leaves the navigator's area blank.
     */
    @Composable
    override fun Content() {
    }
}
