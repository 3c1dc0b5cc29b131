/*
 * Holds fixed composable content for an owner table: a primary-tinted visibility icon, an
 * icon-and-label row, and an empty column body. Each lambda is stateless, created once and shared.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details

import org.jetbrains.compose.resources.stringResource

/**
 * Each val is initialized once on first access of the object, and every caller receives that same
 * lambda instance.
 */
internal object `ComposableSingletons$TelemedicineOwnerTableViewKt` {
  /**
   * The icon is decorative because its contentDescription is null. Its tint comes from the theme's
   * primary color at composition time.
   */
  val `lambda$-2004087`: @Composable (() -> Unit) = { 
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null, tint = MaterialTheme.colorScheme.primary) 
  }

  /**
   * In the receiving row, the untinted icon is followed by an 8 dp gap and the localized
   * see_details text. The text ends in an ellipsis when it overflows.
   */
  val `lambda$-2092763198`: @Composable (RowScope.() -> Unit) = { 
    Icon(imageVector = Icons.Default.Visibility, contentDescription = null) 
    Spacer(modifier = Modifier.width(8.dp)) 
    Text(text = stringResource(Res.string.see_details), overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) 
  }

  // Empty column content
  val `lambda$-534628674`: @Composable (ColumnScope.() -> Unit) = { 
  }
}
