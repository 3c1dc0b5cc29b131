package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * Composable function object that renders a back button; clicking it pops the current screen from
 * the given navigator.
 */
internal class InviteCardiologistToTelemedicineScreenContent3(
    private val navigator: Navigator,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is kept across recompositions while the navigator stays the same.
        val switch: () -> Unit = remember(navigator) {
            { navigator.pop() }
        }
        // InviteCardiologistIcon is defined elsewhere in this package.
        IconButton(
            onClick = switch,
            content = { InviteCardiologistIcon() },
        )
    }
}
