/*
 * A navigator screen that fills the space with a single message, under an untitled top bar whose
 * back arrow pops the current screen.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator

import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * A simple screen that displays a message.
 *
 * @param message The message to display.
 */
data class SimpleMessageScreen(
    /**
     * The message to display.
     */
    val message: String,
) : Screen {
    @Composable
    override fun Content() {
        // The navigator can be null, and then the back arrow does nothing.
        val navigator = LocalNavigator.current
        // If no top bar state is provided, no title or back arrow is set.
        LocalTopBarState.current?.properties(
            title = "",
            navigationIcon = {
                IconButton(onClick = { navigator?.pop() }) {
                    // With a null contentDescription, the back icon has no accessibility label.
                    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                }
            },
        )

        SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = message,
        )
    }
}
