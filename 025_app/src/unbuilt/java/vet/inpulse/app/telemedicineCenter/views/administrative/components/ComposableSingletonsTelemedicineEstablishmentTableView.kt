/*
 * Holds fixed composable content for an establishment table: a visibility icon tinted with the
 * theme's primary color, an empty column body, an icon-and-label row, and a spinner shown while an
 * async image loads. None of these lambdas captures state, so each is built once and reused by
 * every caller.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details

import org.jetbrains.compose.resources.stringResource

/**
 * Because this is an object, each val is initialized once on first access, so every use receives
 * the same lambda instance.
 */
internal object `ComposableSingletons$TelemedicineEstablishmentTableViewKt` {
  /**
   * A null contentDescription marks the icon as decorative. The tint is read from the current
   * MaterialTheme at composition time, so it follows theme changes.
   */
  val `lambda$571594805`: @Composable (() -> Unit) = { 
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null, tint = MaterialTheme.colorScheme.primary) 
  }

  // Empty column content
  val `lambda$-1398800066`: @Composable (ColumnScope.() -> Unit) = { 
  }

  /**
   * This content is laid out left to right in the receiving row: the icon, an 8 dp gap, then the
   * localized see_details text. The text is cut with an ellipsis if it overflows, and the icon is
   * untinted, so it uses the surrounding content color.
   */
  val `lambda$-208300597`: @Composable (RowScope.() -> Unit) = { 
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null) 
    Spacer(modifier = Modifier.width(8.dp)) 
    Text(text = stringResource(Res.string.see_details), overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) 
  }

  // Shown while the image is loading
  val `lambda$-1723595410`: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) = {
    CircularProgressIndicator() 
  }
}
