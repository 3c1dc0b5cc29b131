/*
 * Draws a generic single-choice segmented button row for settings. Each entry in items becomes one
 * button, marked selected when it equals value, with an optional icon before a composable text
 * label. The row keeps no selection state of its own. A click only passes the item to
 * onSelectedItemChanged, so the caller must update value for the highlight to move. A shared color
 * default ties active, inactive and disabled states to the MaterialTheme color scheme.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

private val defaultSegmentedButtonColors: SegmentedButtonColors
    @Composable get() = SegmentedButtonDefaults.colors()
        .copy(
            activeContainerColor = MaterialTheme.colorScheme.primary,
            inactiveContainerColor = MaterialTheme.colorScheme.surface,
            disabledInactiveContainerColor = MaterialTheme.colorScheme.surface,
            activeContentColor = MaterialTheme.colorScheme.onPrimary,
            inactiveContentColor = MaterialTheme.colorScheme.onSurface,
            disabledInactiveContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            disabledInactiveBorderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            disabledActiveContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
            disabledActiveContentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
            disabledActiveBorderColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
        )


@Composable
fun <T> SettingsSingleChoiceSegmentedButtonsView(
    modifier: Modifier = Modifier,
    items: List<T>,
    value: T,
    colors: SegmentedButtonColors = defaultSegmentedButtonColors,
    getItemLabel: @Composable (item: T) -> String,
    icon: (@Composable (T) -> Unit)? = null,
    itemIsEnabled: (item: T) -> Boolean = { true },
    onSelectedItemChanged: (T) -> Unit
) {
    SingleChoiceSegmentedButtonRow(
        modifier = modifier
    ) {
        items.forEachIndexed { index, item ->
            val isSelected = value == item
            // itemShape derives corners from index and count. With three items, index 0 rounds its
            // left edge, 2 rounds its right and 1 stays square. The click lambda is remembered per
            // callback and item, so a new lambda is built only when one of them changes.
            SegmentedTextButtonView(
                label = {
                    // Optional icon followed by the item's text
                    if (icon != null) icon(item)

                    Text(
                        text = getItemLabel(item),
                    )
                },
                selected = isSelected,
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = items.size
                ),
                enabled = itemIsEnabled(item),
                colors = colors,
                onClick = remember(onSelectedItemChanged, item) {
                    { onSelectedItemChanged(item) }
                }
            )
        }
    }
}

/**
 * This is an extension on SingleChoiceSegmentedButtonRowScope because SegmentedButton can only be
 * called inside that scope.
 */
@Composable
fun SingleChoiceSegmentedButtonRowScope.SegmentedTextButtonView(
    label: @Composable RowScope.() -> Unit,
    selected: Boolean,
    shape: Shape,
    enabled: Boolean = true,
    colors: SegmentedButtonColors = defaultSegmentedButtonColors,
    onClick: () -> Unit
) {
    SegmentedButton(
        selected = selected,
        onClick = onClick,
        shape = shape,
        enabled = enabled,
        colors = colors
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // label runs with this Row as its receiver, so the icon and text are centered
            // vertically and spaced 4dp apart.
            label()
        }
    }
}
