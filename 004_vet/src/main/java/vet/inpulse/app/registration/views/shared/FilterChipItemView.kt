/*
 * Wraps the Material 3 ElevatedFilterChip with default colors: primary-container for unselected
 * chips and secondary-container for selected ones. By default the border is transparent in both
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
 * The chip only reports clicks through onChipSelected. The caller owns selectedChip and must flip
 * it for the chip's look to change.
 */
@Composable
internal fun ElevatedFilterChipItemView(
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
        selectedLeadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer
    ),
    border: BorderStroke = FilterChipDefaults.filterChipBorder(
        enabled = true,
        selected = selectedChip,
        borderColor = Color.Transparent,
        selectedBorderColor = Color.Transparent
    ),
    onChipSelected: () -> Unit
) {
    // The default border is built from the selectedChip value passed in, so both it and the colors
    // follow the same selection flag.
    ElevatedFilterChip(
        selected = selectedChip,
        onClick = { onChipSelected() },
        shape = shape,
        label = {
            Box(
                modifier = modifier,
                contentAlignment = Alignment.Center
            ) {
                // softWrap false together with maxLines 1 keeps a long chipName on a single line
                // rather than letting it grow the chip's height.
                Text(
                    text = chipName,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = textAlign,
                    softWrap = false,
                    maxLines = 1
                )
            }
        },
        leadingIcon = {
            if (selectedChip) {
                // The icon is drawn only while the chip is selected and only if leadingIcon was
                // given. Otherwise the slot lambda renders nothing.
                leadingIcon?.let {
                    it()
                }
            }
        },
        colors = colors,
        border = border,
        modifier = modifier
    )
}
