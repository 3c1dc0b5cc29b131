/*
 * Wraps composable content in a Material 3 surface with shape, fill, shadow and border, then
 * places it at the top start of an inner box.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
    // A border is always drawn; by default its color equals the fill, so it blends in yet still
    // takes borderWidth.
    Surface(
        shape = shape,
        color = backgroundColor,
        shadowElevation = shadowElevation,
        border = BorderStroke(borderWidth, borderColor)
    ) {
        // The caller's modifier goes on this Box, not the Surface, so the default 8.dp padding
        // insets the content inside the border.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
