/*
 * Tracks whether the window's container is wider than tall and exposes the result as Compose
 * state.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalWindowInfo

@Composable
fun rememberScreenOrientation(): State<ScreenOrientation> {
    val orientation = remember { mutableStateOf(ScreenOrientation.LANDSCAPE) }
    val windowInfo = LocalWindowInfo.current
    val size = windowInfo.containerSize

    // Keyed on size, so it reruns on each resize; until it first runs the state reads LANDSCAPE,
    // and a square window such as 800x800 gives PORTRAIT.
    LaunchedEffect(size) {
        orientation.value = if (windowInfo.containerSize.width > windowInfo.containerSize.height) {
            ScreenOrientation.LANDSCAPE
        } else {
            ScreenOrientation.PORTRAIT
        }
    }

    return orientation
}
