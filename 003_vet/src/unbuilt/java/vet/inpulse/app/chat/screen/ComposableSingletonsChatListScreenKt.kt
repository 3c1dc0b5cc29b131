/*
 * Holds fixed composable lambdas for the chat list screen: a sort icon, delete and cancel labels,
 * lock icons and message status icons. Each is a stored value rather than a function, so callers
 * hand the same lambda instance to the content slots of other composables. Strings are resolved
 * through stringResource during composition, so they follow the current locale.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.outlined.SmsFailed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsChatListScreenKt {
  /**
   * This is the only icon here with a content description. All the others pass null, so
   * accessibility services treat them as decorative.
   */
  internal val sortIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.Sort,
        contentDescription = stringResource(Res.string.sort_icon_description),
      )
    }

  /**
   * The RowScope receiver lets this lambda fill slots typed as RowScope content, such as button
   * bodies. The scope itself is not used.
   */
  internal val deleteText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(Res.string.delete_text))
    }

  internal val cancelText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(Res.string.cancel))
    }

  /**
   * Both lock icons are 18.dp, so swapping one for the other does not shift the layout.
   */
  internal val lockOpenIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.LockOpen,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
    }

  internal val lockIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.Lock,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
    }

  /**
   * All status icons are 14.dp. Their tints come from MaterialTheme, except for
   * doneAllColoredIcon.
   */
  internal val watchIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.Watch,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurface,
      )
    }

  internal val doneIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.Done,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

  internal val doneAllIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.DoneAll,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

  /**
   * The tint is a fixed ARGB literal rather than a scheme color, so it stays the same in light and
   * dark themes.
   */
  internal val doneAllColoredIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Filled.DoneAll,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color(0xFF62BF7B),
      )
    }

  /**
   * The theme error color marks this status apart from the done icons.
   */
  internal val smsFailedIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.SmsFailed,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.error,
      )
    }
}
