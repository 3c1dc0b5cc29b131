/*
 * Shows a centered, full-size placeholder text inside an animated-content transition when the item
 * is not selected, and nothing when it is. Callers invoke the object like a function, which
 * forwards to the private content composable.
 */
package test.ui.root

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal object OrgVeterinarianViewTestUnselectedContent {
    @Composable
    private fun content(scope: AnimatedContentScope, selected: Boolean) {
        when {
            // Nothing is shown while selected
            selected -> {}
            else -> {
                Text(
                    text = "FAZER ACONTECER PARA NAO VER ACONTECENDO",
                    modifier = Modifier.fillMaxSize(),
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    /**
     * Calling the object as a function passes both arguments unchanged to content.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, selected: Boolean) {
        this.content(scope, selected)
    }
}
