/*
 * Wraps composable content in a Material 3 Surface with the given shape, fill, shadow and border,
 * placing the caller's modifier on an inner Box rather than on the Surface.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Because borderColor defaults to backgroundColor, the 1.dp border blends into the fill unless a
 * different colour is passed.
 */
@Composable
fun HoverSurface(
    modifier: Modifier = Modifier.padding(8.dp),
    shadowElevation: Dp = 2.dp,
    shape: Shape = MaterialTheme.shapes.medium,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = backgroundColor,
    borderWidth: Dp = 1.dp,
    content: @Composable () -> Unit
) {
    Surface(
        shape = shape,
        color = backgroundColor,
        shadowElevation = shadowElevation,
        border = BorderStroke(borderWidth, borderColor)
    ) {
        // The modifier, including the default 8.dp padding, applies inside the Surface, so it
        // insets the content from the border.
        Box(modifier = modifier) { content() }
    }
}
