/*
 * Draws an icon button with a back arrow that pops the top screen off the given Voyager navigator
 * when tapped.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

@Composable
private fun NavigateBackButton(navigator: Navigator) {
    // Keyed on the navigator, so the same lambda survives recomposition and is rebuilt only when a
    // different navigator is passed.
    val popCallback: () -> Unit = remember(navigator) { { navigator.pop() } }
    IconButton(
        onClick = popCallback,
        content = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
}
