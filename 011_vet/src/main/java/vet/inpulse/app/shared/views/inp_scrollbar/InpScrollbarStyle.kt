/*
 * Defines how the app's scrollbars look and provides a default style through a static composition
 * local. Callers can swap the style for a subtree with CompositionLocalProvider.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Look of the app's scrollbars; minimalHeight is the smallest thumb length.
 */
@Immutable
data class InpScrollbarStyle(
    val minimalHeight: Dp,
    val thickness: Dp,
    val shape: Shape,
    val hoverDurationMillis: Int,
    val unhoverColor: Color,
    val hoverColor: Color,
)

/**
 * A static local recomposes the whole provided subtree when its value changes, which suits a style
 * that is rarely replaced. With these defaults the 4 dp corners fully round an 8 dp thick thumb.
 */
val inpLocalScrollbarStyle = staticCompositionLocalOf {
    InpScrollbarStyle(
        minimalHeight = 16.dp,
        thickness = 8.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 300,
        unhoverColor = Color.Black.copy(alpha = 0.12f),
        hoverColor = Color.Black.copy(alpha = 0.50f),
    )
}
