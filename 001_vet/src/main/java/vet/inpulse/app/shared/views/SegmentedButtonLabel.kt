/*
 * Draws one segmented-button label for a given item: an optional icon built from the item, then
 * its label text on one small-body line, cut with an ellipsis when too long.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

class SegmentedButtonLabel<T>(
    private val icon: (@Composable (T) -> Unit)?,
    private val item: T,
    private val getItemLabel: @Composable (T) -> String
) {
    @Composable
    fun Content(scope: RowScope) {
        // When no icon lambda is given, nothing is drawn here and only the text shows.
        icon?.invoke(item)
        Text(
            text = getItemLabel(item),
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
