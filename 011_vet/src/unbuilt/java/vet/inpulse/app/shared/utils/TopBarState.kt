package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal for sharing TopBarState across the composition tree
 */
val LocalTopBarState = staticCompositionLocalOf<TopBarState?> { null }

/**
 * Remember and create a TopBarState instance
 */
@Composable
fun rememberTopBarState(): TopBarState {
    // The instance survives recomposition but not leaving the composition, so a caller that reads
    // it again after removal gets a fresh state.
    return remember { TopBarState() }
}
