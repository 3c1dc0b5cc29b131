/*
 * Draws a close glyph ringed by a thin circle, with glyph and ring both taking the colour of the
 * text style passed in at construction.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class NibpBoxCloseIcon(
    private val textStyle: TextStyle
) {
    
    @Composable
    operator fun invoke(size: Dp) {
        // Size comes first so the border rings the full area, and the padding after it insets only
        // the glyph, so invoking with 24.dp gives a 24.dp ring around a 20.dp cross.
        val modifierIcon = Modifier
            .size(size)
            .border(BorderStroke(1.dp, textStyle.color), CircleShape)
            .padding(2.dp)
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = modifierIcon,
            tint = textStyle.color
        )
    }
}
