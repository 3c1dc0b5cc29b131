/*
 * Draws a settings control of mutually exclusive segmented buttons, one per item of a generic
 * list. SettingsSingleChoiceSegmentedButtonsView walks the items and builds each button's content
 * from an optional icon and a one-line label. It marks the item equal to value as selected and
 * shapes each button by its position. SegmentedTextButtonView draws each button, and both fall
 * back to defaultSegmentedButtonColors. No selection is stored here: a click only reports its item
 * through onSelectedItemChanged, so the caller must pass the new value back in.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Starts from the library defaults and swaps in theme color roles, with disabled states at half
 * alpha; it must be composable because it reads MaterialTheme.
 */
@Composable
private fun defaultSegmentedButtonColors(): SegmentedButtonColors {
    val defaultSegmentedButtonColors = SegmentedButtonDefaults.colors()
    return defaultSegmentedButtonColors.copy(
        activeContainerColor = MaterialTheme.colorScheme.primary,
        inactiveContainerColor = MaterialTheme.colorScheme.surface,
        disabledInactiveContainerColor = MaterialTheme.colorScheme.surface,
        activeContentColor = MaterialTheme.colorScheme.onPrimary,
        inactiveContentColor = MaterialTheme.colorScheme.onSurface,
        disabledInactiveBorderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f),
        disabledInactiveContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .5f),
        disabledActiveContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
        disabledActiveContentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
        disabledActiveBorderColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
    )
}

@Composable
fun <T> SettingsSingleChoiceSegmentedButtonsView(
    modifier: Modifier = Modifier,
    items: List<T>,
    value: T,
    colors: SegmentedButtonColors = defaultSegmentedButtonColors(),
    getItemLabel: @Composable (T) -> String,
    icon: (@Composable (T) -> Unit)? = null,
    itemIsEnabled: (T) -> Boolean = { true },
    onSelectedItemChanged: (T) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(
        modifier = modifier,
    ) {
        // The loop variable called label is the item itself, and selection compares it to value
        // with equals, so no button is selected when nothing matches; index and items.size let
        // itemShape pick the shape for each button's place in the row.
        items.forEachIndexed { index, label ->
            SegmentedTextButtonView(
                label = {
                    if (icon != null) {
                        // The icon goes before the text in the same row.
                        icon(label)
                    }
                    Text(
                        text = getItemLabel(label),
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                selected = value == label,
                shape = SegmentedButtonDefaults.itemShape(index = index, items.size),
                enabled = itemIsEnabled(label),
                colors = colors,
                onClick = { onSelectedItemChanged(label) }
            )
        }
    }
}

/**
 * Being an extension on SingleChoiceSegmentedButtonRowScope, it can only be called inside such a
 * row.
 */
@Composable
fun SingleChoiceSegmentedButtonRowScope.SegmentedTextButtonView(
    label: @Composable RowScope.() -> Unit,
    selected: Boolean,
    shape: Shape,
    enabled: Boolean = true,
    colors: SegmentedButtonColors = defaultSegmentedButtonColors(),
    onClick: () -> Unit,
) =
    SegmentedButton(
        selected = selected,
        onClick = onClick,
        shape = shape,
        enabled = enabled,
        colors = colors
    ) {
        // Places the icon and text side by side, 4dp apart and vertically centered.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            label()
        }
    }
