/*
 * Shows a Voyager screen that fills the available space with one text message; it first calls the
 * top bar state's properties with an empty string and true, skipped when no top bar state is
 * provided.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen

import vet.inpulse.app.shared.views.SimpleMessageView

data class SimpleMessageScreen(val message:String) : Screen {
    @Composable
    override fun Content() {
        LocalTopBarState.current?.properties("", true)
        SimpleMessageView(modifier = Modifier.fillMaxSize(), text = message)
    }
}
