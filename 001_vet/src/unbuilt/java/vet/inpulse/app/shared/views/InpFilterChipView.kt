/*
 * Draws a clickable chip as a Material 3 Surface holding a padded row with an optional leading
 * icon, the label and an optional trailing icon, spaced 8.dp apart. Selection changes only the
 * fill: an unselected chip is transparent but keeps its border and content color.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun InpFilterChipView(
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = true,
    enabled: Boolean = true,
    chipHeight: Dp = 24.dp,
    chipWidth: Dp = 72.dp,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    interactionSource: MutableInteractionSource? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = MaterialTheme.shapes.small,
    border: BorderStroke? = null,
    onClick: () -> Unit = {},
) {
    // Without a caller-supplied source, a remembered one keeps the same instance across
    // recompositions; passing one lets the caller observe presses.
    val modifierSource = interactionSource ?: remember { MutableInteractionSource() }

    Surface(
        onClick = onClick,
        modifier = modifier
            .height(chipHeight)
            .widthIn(min = chipWidth, max = chipWidth * 2),
        enabled = enabled,
        shape = shape,
        color = if (isSelected) color else Color.Transparent,
        contentColor = contentColor,
        border = border,
        interactionSource = modifierSource,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingIcon?.invoke()
            label()
            // The weighted Box takes the row's leftover width and centers the trailing icon within
            // it.
            trailingIcon?.let { trailing ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    trailing()
                }
            }
        }
    }
}
