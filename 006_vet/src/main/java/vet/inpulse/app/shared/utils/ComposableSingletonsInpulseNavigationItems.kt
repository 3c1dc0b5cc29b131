/*
 * Keeps two composable lambdas as fields so each is built once and reused: one draws the menu icon
 * with its localized description, the other a small badge dot. Both take BoxScope as receiver,
 * which lets the badge call align and means callers must supply a box scope.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * With align TopEnd and then an offset of 8 dp right and 8 dp up, the 8 dp dot sits just outside
 * the box's top end corner.
 */
internal object ComposableSingletonsInpulseNavigationItems {
  // Menu icon shown inside a badged box
  internal val `lambda$72694137`:
      @Composable
      BoxScope.() -> Unit =
      {
        Icon(Icons.Default.Menu, stringResource(Res.string.menu_icon_description))
      }

  // Small badge dot pinned to the top end corner
  internal val `lambda$-342842066`:
      @Composable
      BoxScope.() -> Unit =
      {
        Badge(Modifier.size(8.dp).align(Alignment.TopEnd).offset(8.dp, -(8.dp)))
      }
}
