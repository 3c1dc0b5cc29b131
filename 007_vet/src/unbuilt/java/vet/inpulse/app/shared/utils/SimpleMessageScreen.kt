/*
 * A Voyager screen that shows one message at full size after setting the shared top bar to an
 * empty subtitle with the menu visible.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * Because this is a data class, two screens with the same message compare as equal.
 */
data class SimpleMessageScreen(val message: String) : Screen{
    @Composable
    override fun Content() {
        // The safe call skips top bar setup when no LocalTopBarState is provided, and the message
        // still renders.
        LocalTopBarState.current?.properties(
            subtitle = "",
            showMenu = true
        )
        SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = message
        )
    }
}
