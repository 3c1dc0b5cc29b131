/*
 * Keeps one composable lambda, created with the object, that draws the automirrored sort icon.
 */
package vet.inpulse.app.registration.screens.records

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sort_icon_description

import org.jetbrains.compose.resources.stringResource

object ComposableSingletons {

  /**
   * The description is resolved through stringResource on each composition, so it follows the
   * current locale.
   */
  internal val lambda: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(Res.string.sort_icon_description)) }
}
