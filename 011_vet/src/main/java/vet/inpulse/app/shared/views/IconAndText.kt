/*
 * Places a caller-supplied icon composable before a text label in one horizontal row. Spacing,
 * vertical alignment, text style and weight all have defaults that the caller can override.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun IconAndText(
    icon: @Composable () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    fontWeight: FontWeight? = null,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(4.dp),
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
) {
    // By default there is a 4 dp gap between icon and text, and both are centred vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment
    ) {
        // The icon is emitted first, so it sits to the left of the text in a left-to-right layout.
        icon()
        // A null fontWeight leaves the weight from textStyle in effect.
        Text(
            text = text,
            fontWeight = fontWeight,
            style = textStyle
        )
    }
}
