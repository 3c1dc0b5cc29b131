/*
 * Draws one elevated Material 3 filter chip with a single-line text label, passing its selected
 * state and clicks through to the caller. By default the chip uses primary-container colors when
 * unselected and secondary-container colors when selected, with transparent borders in both
 * states.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign

/**
 * The chip holds no state of its own. The caller owns selectedChip and must change it inside
 * onChipSelected to toggle the chip. The default border is built from selectedChip, so passing a
 * custom border replaces that selection-aware default.
 */
@Composable
fun ElevatedFilterChipItemView(
    modifier: Modifier = Modifier,
    selectedChip: Boolean,
    chipName: String,
    shape: Shape = FilterChipDefaults.shape,
    textAlign: TextAlign = TextAlign.Start,
    leadingIcon: @Composable (() -> Unit)? = null,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(
        containerColor = MaterialTheme.colorScheme.primaryContainer,
        labelColor = MaterialTheme.colorScheme.onPrimaryContainer,
        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
        selectedLeadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ),
    border: BorderStroke? = FilterChipDefaults.filterChipBorder(
        enabled = true,
        selected = selectedChip,
        borderColor = Color.Transparent,
        selectedBorderColor = Color.Transparent,
    ),
    onChipSelected: () -> Unit,
) {
    ElevatedFilterChip(
        selected = selectedChip,
        onClick = { onChipSelected() },
        label = {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                // With softWrap off and maxLines set to 1, a long chipName stays on one line and
                // is clipped instead of wrapping.
                Text(
                    text = chipName,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = textAlign,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        },
        modifier = modifier,
        // The leading icon is only shown while the chip is selected
        leadingIcon = {
            if (selectedChip) {
                // When leadingIcon is null, this slot draws nothing even while the chip is
                // selected.
                leadingIcon?.invoke()
            }
        },
        shape = shape,
        colors = colors,
        border = border,
    )
}
