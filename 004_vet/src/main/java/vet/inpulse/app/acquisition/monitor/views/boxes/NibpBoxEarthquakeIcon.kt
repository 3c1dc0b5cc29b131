/*
 * Draws an earthquake picture from the generated multiplatform resources inside a thin circle,
 * sized per call and coloured by the constructor's text style like the other box icons.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import org.jetbrains.compose.resources.painterResource

class NibpBoxEarthquakeIcon(
    private val textStyle: TextStyle
) {
    
    @Composable
    operator fun invoke(size: Dp) {
        val modifierIcon = Modifier
            .size(size)
            .border(BorderStroke(1.dp, textStyle.color), CircleShape)
            .padding(2.dp)
        // The drawable is loaded through painterResource and recoloured by tint, so its own
        // colours are replaced by the text colour; a null description leaves it out of
        // accessibility announcements.
        Icon(
            painter = painterResource(Res.drawable.earthquake),
            contentDescription = null,
            modifier = modifierIcon,
            tint = textStyle.color
        )
    }
}
