/*
 * Draws an expand glyph inside a thin circular ring, both tinted with the colour of the text style
 * held from construction; the caller picks the size on each invocation.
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

class NibpBoxExpandIcon(
    private val textStyle: TextStyle
) {
    
    @Composable
    operator fun invoke(size: Dp) {
        // The 1.dp border is drawn over the whole sized box, while the 2.dp padding only shrinks
        // the glyph, keeping it clear of the ring.
        val modifierIcon = Modifier
            .size(size)
            .border(BorderStroke(1.dp, textStyle.color), CircleShape)
            .padding(2.dp)
        Icon(
            imageVector = Icons.Default.Expand,
            contentDescription = null,
            modifier = modifierIcon,
            tint = textStyle.color
        )
    }
}
