/*
 * Draws a back-arrow icon button that pops the top screen off the Voyager navigator given at
 * construction. The instance is drawn by calling it as a composable.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import cafe.adriel.voyager.navigator.Navigator

internal class NavigationIconContent(
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(
                navigator
            ) {
                // The pop reference is remembered with navigator as its key, so the button keeps
                // the same click callback across recompositions until a different navigator is
                // passed.
                navigator::pop
            },
            content = {
                Icon(
                    painter = rememberVectorPainter(image = Icons.AutoMirrored.Outlined.ArrowBack),
                    contentDescription = ""
                )
            }
        )
    }
}
