/*
 * Holds composable lambdas as singletons for the navigation items. One is a menu icon with a
 * localized description. The other is an 8dp badge dot for a BoxScope, moved 8dp right and 8dp up
 * from the top-end corner.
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

object `ComposableSingletons$InpulseNavigationItemsKt` {
  /**
   * The resource string is passed as the icon's content description, so accessibility services can
   * announce the menu button.
   */
  internal val `lambda$608681907`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Menu,
      stringResource(Res.string.menu_icon_description),
    )
  }

  // Small badge dot placed at the top-end corner of the badged box
  internal val `lambda$-2094444498`: @Composable BoxScope.() -> Unit = {
    Badge(
      Modifier.size(8.dp).align(Alignment.TopEnd).offset(8.dp, ((-8).dp)),
    )
  }
}
