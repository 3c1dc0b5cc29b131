/*
 * Renders an icon button with backIcon as its content; a click pops the current screen off the
 * given Voyager navigator.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

class BackButtonContent(private val navigator: Navigator) {
    @Composable
    operator fun invoke() {
        // Keyed on navigator, so the same lambda is reused across recompositions until the
        // navigator changes.
        val onClickCallback: () -> Unit = remember(navigator) { { navigator.pop() } }
        IconButton(
            onClick = onClickCallback,
            content = backIcon
        )
    }
}
