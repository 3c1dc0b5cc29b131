/*
 * Draws an expand glyph inside a thin circular ring, with both glyph and ring colored from the
 * supplied text style so the icon matches nearby text.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Expand
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only the style's color is read here.
 */
class EcgExpandIcon(private val textStyle: TextStyle)
{
    @Composable
    fun Content(iconSize: Dp)
    {
        // The null description leaves the icon out of accessibility announcements. The modifier
        // order matters: the size sets the bounds, the border rings those bounds, and then the
        // padding insets the glyph, so a 24dp icon draws its glyph within 20dp, clear of the 1dp
        // ring.
        Icon(
            imageVector = Icons.Filled.Expand,
            contentDescription = null,
            modifier = Modifier
                .size(iconSize)
                .border(BorderStroke(1.dp, textStyle.color), CircleShape)
                .padding(2.dp),
            tint = textStyle.color)
    }
}
