/*
 * Wraps the content in a colored card only while it is selected. Unselected content is drawn
 * directly, with no card shape or colors, so its size and background can differ between the two
 * states.
 */
package vet.inpulse.app.shared.views

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

@Composable
fun SelectableCardView(
  modifier: Modifier = Modifier,
  isSelected: Boolean,
  shape: Shape = MaterialTheme.shapes.medium,
  containerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
  contentColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
  content: @Composable () -> Unit,
) {
  if (isSelected) {
    // cardColors() keeps the default disabled colors, and copy replaces only the container and
    // content colors.
    Card(
      modifier = modifier,
      shape = shape,
      colors = CardDefaults.cardColors()
        .copy(
          containerColor = containerColor,
          contentColor = contentColor
        ),
      content = { content() }
    )
  } else {
    content()
  }
}
