/*
 * Holds fixed composable lambdas for an analysis top bar, each stored once as a val on an object
 * so the same instance is reused on every call. Seven of them take a tint Color from the caller
 * and draw an outlined Material icon (share, edit, info, refresh, settings, more, delete) with no
 * content description. One more shows a Badge while its Boolean is true, and one renders the
 * localized PDF label. None keeps state of its own; colors, flags and layout all come from
 * wherever these slots are placed.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$AnalysisTopBarViewKt` {
  /**
   * The tint is a parameter rather than a fixed value, so the caller can pass, for example, an
   * enabled or disabled color and reuse this single lambda for both.
   */
  internal val `lambda$-1940813960`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Share,
      contentDescription = null,
      tint = color
    )
  }

  internal val `lambda$-1919982211`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = null,
      tint = color
    )
  }

  internal val `lambda$266448161`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Info,
      contentDescription = null,
      tint = color
    )
  }

  // Shows a badge only while the flag is set
  internal val `lambda$1661237453`: @Composable AnimatedContentScope.(Boolean) -> Unit = {
    if (it) {
      // Badge with no content draws a small dot; when the flag is false nothing is emitted, giving
      // the AnimatedContent receiver two distinct states to animate between.
      Badge()
    }
  }

  /**
   * Ellipsis only takes effect when the caller limits the width or line count; otherwise the full
   * bodyLarge label is drawn.
   */
  internal val `lambda$-8753500`: @Composable () -> Unit = {
    Text(
      text = stringResource(Res.string.generate_pdf),
      style = MaterialTheme.typography.bodyLarge,
      overflow = TextOverflow.Ellipsis
    )
  }

  internal val `lambda$-1386337435`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = null,
      tint = color
    )
  }

  internal val `lambda$-358482546`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Settings,
      contentDescription = null,
      tint = color
    )
  }

  internal val `lambda$-614100480`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.MoreVert,
      contentDescription = null,
      tint = color
    )
  }

  /**
   * Same tint-parameter pattern as the other icons, so the color used for a delete action is
   * decided entirely by the caller.
   */
  internal val `lambda$-1494649121`: @Composable (Color) -> Unit = { color ->
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = null,
      tint = color
    )
  }
}
