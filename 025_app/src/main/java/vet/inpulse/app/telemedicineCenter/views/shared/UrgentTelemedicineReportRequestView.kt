/*
 * Draws one centred row holding a warning icon and the word "Urgent" on the theme's tertiary
 * container colour. The surface spans the full width minus 16 dp on each side and is clipped to
 * the given shape, which defaults to the theme's small shape.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Full-width banner telling the reader that the report request was marked urgent.
 */
@Composable
fun UrgentTelemedicineReportRequestView(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.small,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        shape = shape,
    ) {
        // Center arrangement keeps the icon and text together in the middle of the full-width
        // surface instead of at its start, and 4 dp of padding sets the banner's height around
        // them.
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the text both use onTertiaryContainer, so they contrast with the
            // container colour in either theme.
            Icon(
                Icons.Default.Warning,
                contentDescription = "Urgent",
                tint = MaterialTheme.colorScheme.onTertiaryContainer
            )
            Spacer(modifier = Modifier.size(4.dp))
            Text(
                text = "Urgent",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer
            )
        }
    }
}
