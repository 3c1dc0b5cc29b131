/*
 * A generic Compose selector: a tappable box shows the current value's label, an optional leading
 * icon and an arrow. Tapping it toggles a local expanded flag that opens a menu listing every
 * item. Picking an item reports it through onItemSelected and closes the menu. The label changes
 * only when the caller passes a new value back. The arrow's rotation is driven by the same flag,
 * so the icon and the menu stay in step.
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
  leadingIcon: @Composable (RowScope.(Color) -> Unit)? = null,
  getItemText: @Composable (T) -> String = { it.toString() },
  onItemSelected: (T) -> Unit
) {
  // The open state is remembered locally and not hoisted, so the caller cannot open or close the
  // menu; it starts closed each time the composable enters composition.
  var expanded: Boolean by remember { mutableStateOf(false) }

  // The arrow turns to 180 degrees over 250 ms when opening and back to 0 when closing; a toggle
  // in mid-turn animates on from the current angle.
  val iconRotate: Float by animateFloatAsState(
    targetValue = if(expanded) 180f else 0f,
    animationSpec = tween(
      durationMillis = 250,
      easing = FastOutSlowInEasing
    ),
    label = ""
  )

  Box(
    modifier = modifier
      .pointerInput(enabled) {
        // pointerInput is keyed on enabled, so this handler restarts when enabled changes and
        // never taps with a stale value.
        detectTapGestures {
          // Setting enabled to false while the menu is open does not close it; only a dismiss or a
          // selection does.
          if(enabled) expanded = !expanded
        }
      },
    contentAlignment = Alignment.TopStart
  ) {
    Row(
      modifier = shapeModifier.padding(start = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The icon gets contentColor so it can be tinted like the label and the arrow.
      leadingIcon?.invoke(this, contentColor)

      Text(
        text = getItemText(value),
        modifier = labelModifier,
        color = contentColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium
      )
      
      Icon(
        imageVector = Icons.Outlined.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.rotate(iconRotate),
        tint = contentColor
      )
    }

    // A tap outside or a back press only closes the menu and selects nothing; the 250 dp cap makes
    // longer lists scroll inside the menu.
    DropdownMenu(
      expanded = expanded,
      onDismissRequest = { expanded = false },
      modifier = Modifier.heightIn(max = 250.dp)
    ) {
      // An empty list opens an empty menu. Duplicate items each get their own row and report the
      // same value.
      items.forEach { item ->
        DropdownMenuItem(
          text = {
            Text(
              text = getItemText(item),
              style = MaterialTheme.typography.bodyMedium,
            )
          },
          onClick = {
            onItemSelected(item)
            expanded = false
          }
        )
      }
    }
  }
}
