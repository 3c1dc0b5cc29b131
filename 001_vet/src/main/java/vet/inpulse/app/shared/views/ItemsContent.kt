/*
 * Renders one entry of a lazy list of access options from the whole list, the shared selection
 * state and an index. Clicking writes that option into the state, which recomposes the rows that
 * read it so the matching row shows the check icon and the secondary colors.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.telemedicine
import vet.inpulse.app.shared.auth.AccessOption

/**
 * Row content for one access option: a button that marks the option as selected,
 * highlighted with the secondary colors while it is the current selection.
 */
@Composable
internal fun LazyItemScope.ItemsContent(
  items: List<AccessOption>,
  selectedState: MutableState<AccessOption?>,
  index: Int,
) {
  // The index must lie within items, or the list lookup throws.
  val option = items[index]
  // Selection is decided by equality, so a null state marks no row as selected.
  val isSelected = option == selectedState.value
  ElevatedButton(
    onClick = remember(option) { { selectedState.value = option } },
    colors = ButtonDefaults.elevatedButtonColors(
      containerColor = if (isSelected) {
        MaterialTheme.colorScheme.secondary
      } else {
        // Color.Unspecified makes the button fall back to its default elevated colors rather than
        // a fixed color.
        Color.Unspecified
      },
      contentColor = if (isSelected) {
        MaterialTheme.colorScheme.onSecondary
      } else {
        Color.Unspecified
      }
    ),
    content = {
      if (isSelected) {
        // The icon appears only on the selected row. The label below shows an Organization's name,
        // or the telemedicine string for any other option.
        Icon(
          imageVector = Icons.Default.Check,
          contentDescription = stringResource(Res.string.selected),
          modifier = Modifier
            .size(18.dp)
            .padding(end = 4.dp)
        )
      }

      Text(
        text = (option as? AccessOption.Organization)?.name ?: stringResource(Res.string.telemedicine),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center
      )
    }
  )
}
