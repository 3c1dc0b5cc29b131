/*
 * Renders a generic dropdown selector: a row with an optional leading icon, the current value's
 * text and a rotating arrow, plus a popup menu listing every item. A tap on the outer box flips a
 * local expanded flag, which both opens the menu and drives the arrow's rotation animation.
 * Choosing an item reports it through the callback and closes the menu. The shown text changes
 * only when the caller passes a new value back in.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun <T> GenericListDropdownMenu(
    modifier: Modifier = Modifier,
    labelModifier: Modifier = Modifier,
    shapeModifier: Modifier = Modifier,
    contentColor: Color = Color.Unspecified,
    value: T,
    items: List<T>,
    enabled: Boolean = true,
    leadingIcon: (@Composable RowScope.(color: Color) -> Unit)? = null,
    getItemText: @Composable (item: T) -> String = { it.toString() },
    onItemSelected: (item: T) -> Unit,
) {
    // Held only inside this composable, so the caller cannot open or close the menu; it starts
    // closed on first composition.
    var expanded by remember { mutableStateOf(false) }
    // Animates between 0 and 180 degrees over 250 ms, so opening turns the arrow upside down and
    // closing turns it back.
    val iconRotate by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(easing = FastOutSlowInEasing, durationMillis = 250)
    )

    // Tapping toggles the menu, but only while the control is enabled
    val handler = remember(enabled) {
        PointerInputEventHandler {
            detectTapGestures(
                onTap = {
                    if (enabled) {
                        expanded = !expanded
                    }
                }
            )
        }
    }

    // The tap detector sits on the outer box, so a tap anywhere over the row toggles the menu, and
    // the menu is anchored to this box.
    Box(
        modifier = modifier.pointerInput(Unit, handler),
    ) {
        // shapeModifier applies to the row alone, before its 8 dp start padding; the children are
        // spaced 4 dp apart.
        Row(
            modifier = shapeModifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The leading icon gets the same content color as the text and the arrow.
            leadingIcon?.invoke(this, contentColor)
            // Kept to one ellipsized line, so long item text never makes the control taller.
            Text(
                text = getItemText(value),
                modifier = labelModifier,
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Icon(
                imageVector = Icons.Outlined.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.rotate(iconRotate),
                tint = contentColor,
            )
        }
        // The menu is at most 250 dp tall. Tapping outside it only closes the menu and selects
        // nothing.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 250.dp)
        ) {
            // With an empty list the menu still opens but shows no entries. Each click lambda is
            // remembered per item and callback, so it is rebuilt only when one of those changes.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(getItemText(item)) },
                    onClick = remember(onItemSelected, item) {
                        {
                            // The callback runs before the menu closes; the displayed value is not
                            // changed here.
                            onItemSelected(item)
                            expanded = false
                        }
                    }
                )
            }
        }
    }
}
