/*
 * Gives a modifier a hover cursor drawn from a vector icon. rememberVectorPointerIcon builds and
 * caches the cursor, and pointerHoverIcon applies it.
 */
package vet.inpulse.app.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * This must run in composition because the icon is remembered there. By default it uses the Height
 * icon at 24 dp with no rotation.
 */
@Composable
fun Modifier.customHoverIcon(
    vector: ImageVector = Icons.Default.Height,
    size: Dp = 24.dp,
    iconColor: Color,
    iconRotation: Float = 0f
): Modifier {
    val customPointerIcon = rememberVectorPointerIcon(
        vector = vector,
        size = size,
        iconColor = iconColor,
        iconRotation = iconRotation
    )

    return pointerHoverIcon(customPointerIcon)
}
