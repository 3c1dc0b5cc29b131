package vet.inpulse.app.shared.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * Back arrow for a screen's top bar; it pops one screen off [navigator].
 */
@Composable
fun TopBarNavigationIcon(navigator: Navigator) {
    // The click lambda is remembered per navigator, so recompositions hand IconButton the same
    // onClick until the navigator changes.
    IconButton(
        onClick = remember(navigator) { { navigator.pop() } },
    ) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
