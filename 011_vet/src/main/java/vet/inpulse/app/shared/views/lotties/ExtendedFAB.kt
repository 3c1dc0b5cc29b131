package vet.inpulse.app.shared.views.lotties

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A button shaped like an extended floating action button, at least 80dp wide and 56dp high,
 * with 20dp of horizontal padding.
 */
@Composable
fun ExtendedFAB(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean,
  content: @Composable RowScope.() -> Unit
) {

  // The minimum size is applied after the caller's modifier, so a caller size constraint set
  // earlier takes precedence; the padding sits outside the button's background, shrinking its
  // visible area.
  val modifier = modifier.then(
    Modifier.defaultMinSize(minWidth = 80.dp, minHeight = 56.dp)
        .padding(horizontal = 20.dp)
  )


  // A plain Button with elevated elevation stands in for a FAB so that it honours the enabled
  // flag.
  Button(
    onClick = onClick,
    modifier = modifier,
    shape = FloatingActionButtonDefaults.extendedFabShape,
    enabled = enabled,
    elevation = ButtonDefaults.elevatedButtonElevation(),
    content = content
  )
}
