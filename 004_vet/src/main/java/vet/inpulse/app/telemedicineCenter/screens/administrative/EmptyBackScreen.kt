/*
 * A Voyager screen that renders no body of its own; it only sets the shared top bar to a fixed
 * title and a back arrow that leaves this screen.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import vet.inpulse.app.shared.utils.LocalTopBarState

class EmptyBackScreen : Screen {
    @Composable
    override fun Content() {
        // Both the navigator and the top bar state must be provided by an enclosing composition,
        // because currentOrThrow throws rather than returning null when one is missing.
        val navigator = LocalNavigator.currentOrThrow
        val topBarState = LocalTopBarState.currentOrThrow
        // The icon's empty content description leaves it unlabeled for accessibility services, and
        // its click calls navigator.pop(), which returns to the previous screen.
        topBarState.properties(
            title = "TELA VAZIA",
            navigationIcon = {
                IconButton(
                    onClick = { navigator.pop() },
                    content = {
                        Icon(Icons.Filled.ArrowBack, "")
                    },
                )
            },
        )
    }
}
