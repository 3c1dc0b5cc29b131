/*
 * Shows the drawer's dark-mode switch and cross-fades it whenever the darkMode value passed in
 * changes.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RootDrawerDarkModeItem(darkMode: Boolean) {
    // AnimatedContent keys on darkMode, and togetherWith runs the fade-in and fade-out at the same
    // time rather than one after the other.
    AnimatedContent(
        targetState = darkMode,
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        content = { darkM ->
            DarkModeSwitchView(Modifier.padding(start = 25.dp, end = 24.dp, bottom = 4.dp))
        }
    )
}
