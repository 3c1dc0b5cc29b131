/*
 * Provides two composable row contents, each an icon followed by a small text label: one for
 * changing access and one for logging out. Each lambda resolves its string resource once and uses
 * it both as the icon's content description and as the visible text. Both are RowScope extensions,
 * so they can only be placed inside a Row-based slot.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.SwitchAccessShortcut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.logout

import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsAuthView {
  /**
   * Because size(18.dp) comes before padding, the 4dp end gap falls inside the 18dp box. The icon
   * is drawn in 14 by 18dp, with no extra width added before the text.
   */
  val changeAccessContent: @Composable() RowScope.() -> Unit = {
    val s = stringResource(Res.string.change_access)
    Icon(
      
      imageVector = Icons.Default.SwitchAccessShortcut,
      contentDescription = s,
      modifier = Modifier.size(18.dp)
          .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
    )

    Text(
      
      text = s,
      style = MaterialTheme.typography.bodySmall,
    )

  }

  /**
   * Same layout as changeAccessContent, but the auto-mirrored Logout icon flips horizontally in
   * right-to-left layouts.
   */
  val logoutContent: @Composable() RowScope.() -> Unit = {
    val s = stringResource(Res.string.logout)
    Icon(
      
      imageVector = Icons.AutoMirrored.Filled.Logout,
      contentDescription = s,
      modifier = Modifier.size(18.dp)
          .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
    )

    Text(
      
      text = s,
      style = MaterialTheme.typography.bodySmall,
    )

  }
}
