/*
 * Renders an icon button that pops the given Voyager navigator's stack, which returns to the
 * previous screen when the button is tapped.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class BackButtonContent(
    private val navigator: Navigator,
) {

    @Composable
    operator fun invoke() {
        // Keyed on navigator, so recompositions reuse one click lambda until the navigator
        // changes.
        val navigateBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        IconButton(
            onClick = navigateBack,
            content = { BackButtonIcon() },
        )
    }
}
