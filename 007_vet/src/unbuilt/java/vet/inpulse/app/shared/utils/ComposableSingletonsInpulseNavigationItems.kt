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
 * Shared composable lambdas used by the navigation items: the menu icon and the small badge
 * placed at the top end of a badged box.
 */
internal object ComposableSingletonsInpulseNavigationItems {

  /**
   * Icon label comes from the shared string resource, so screen readers announce the menu button
   * in the current locale.
   */
  val `lambda$608681907`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Menu,
      contentDescription = stringResource(Res.string.menu_icon_description)
    )
  }

  /**
   * Badge is 8 dp square, aligned to the top end of the box and then shifted 8 dp right and 8 dp
   * up, so it sits just outside the corner of the content.
   */
  val `lambda$-2094444498`: @Composable BoxScope.() -> Unit = {
    Badge(
      modifier = Modifier.size(8.dp)
        .align(Alignment.TopEnd)
        .offset(8.dp, (-8).dp)
    )
  }
}
