/*
 * Wraps the text in a Surface with the small shape and the errorContainer colour. Surface supplies
 * onErrorContainer as the content colour, so the Text takes it without a color of its own.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Small rounded label for a row's status, drawn in the error colours, e.g. a failed sync.
 */
@Composable
fun StatusTag(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // The padding is inside the Surface, so the coloured area reaches 8 dp past the text on
        // either side and 2 dp above and below it.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
