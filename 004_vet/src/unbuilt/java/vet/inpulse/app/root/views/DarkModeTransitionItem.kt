package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * A composable item that provides a smooth cross-fade transition between light and dark modes.
 *
 * This item watches the `darkMode` flag and uses [AnimatedContent] to
 * transition between the dark mode and light mode buttons.
 */
internal class DarkModeTransitionItem(
    private val darkMode: Boolean
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The spec is remembered so recomposition reuses one lambda instead of building a new
        // transition spec each time.
        val transitionSpec: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = remember {
            {
                fadeIn() togetherWith fadeOut()
            }
        }

        // AnimatedContent keys on darkMode, so only a change of the flag triggers the cross-fade.
        AnimatedContent(
            targetState = darkMode,
            transitionSpec = transitionSpec
        ) { isDarkMode ->
            if (isDarkMode) {
                // The dark-mode flag decides which single button is shown; both are never on
                // screen at once outside the fade.
                DarkModeButton()
            } else {
                LightModeButton()
            }
        }
    }
}
