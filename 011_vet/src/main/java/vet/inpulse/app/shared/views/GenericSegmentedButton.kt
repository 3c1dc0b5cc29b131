/*
 * Draws a full-width, single-choice row of Material 3 segmented buttons, one for each entry in
 * options. The caller supplies each button's label and icon. A click only passes that option to
 * onChangeRequest and changes nothing here, so the highlight moves only once the caller passes a
 * new currentSelected.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable d'aide pour afficher une ligne de SegmentedButton.
 */
@Composable
fun <T> GenericSegmentedButton(
    currentSelected: T,
    options: List<T>,
    labelProvider: @Composable (T) -> String,
    iconProvider: @Composable (T) -> Unit,
    enabled: Boolean,
    onChangeRequest: (T) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Selection uses ==, so if options holds duplicate entries, every entry equal to
        // currentSelected shows as selected. itemShape uses index and size to round only the outer
        // ends: with three options, index 0 rounds its left side and index 2 its right.
        options.forEachIndexed { index, option ->
            val isSelected = currentSelected == option
            // The click lambda is remembered per onChangeRequest and option, so it is rebuilt only
            // when either changes. icon = {} empties the built-in icon slot, so only
            // iconProvider's content appears.
            SegmentedButton(
                selected = isSelected,
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                onClick = remember(onChangeRequest, option) {
                    { onChangeRequest(option) }
                },
                enabled = enabled,
                icon = {},
            ) {
                // The icon and label are centered together with an 8dp gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    iconProvider(option)
                    // maxLines = 1 keeps a long label from wrapping onto more lines.
                    Text(
                        text = labelProvider(option),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
