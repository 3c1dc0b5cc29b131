/*
 * Builds three composable lambdas for the device serial number screen and keeps them as fields of
 * one object, so each is created once when the object initializes and is then shared. One takes an
 * AnimatedContentScope and a Boolean loading flag, and swaps between a progress bar and a spacer
 * of equal height. The other two take only the Composer and change-flags Int that Compose passes
 * to every composable.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.deviceSerialNumber
import zalnenex.app.generated.resources.menu_icon_description

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$DeviceSerialNumberScreenKt` {
  /**
   * Loading bar while busy, otherwise a spacer of the same height.
   */
  internal val `lambda$-298721909`: Function4<AnimatedContentScope, Boolean, Composer, Int, Unit> =
      composableLambdaInstance(-298721909, false) @Composable {
          // The AnimatedContentScope argument is unused, so only the Boolean picks the branch.
          _: AnimatedContentScope, isLoading: Boolean ->
        if (isLoading) {
          // No progress value is passed, so the Material 3 bar runs in its indeterminate form,
          // spanning the full width at 4.dp in the theme's primary color.
          LinearProgressIndicator(
              modifier = Modifier.fillMaxWidth().height(4.dp),
              color = MaterialTheme.colorScheme.primary
          )
        } else {
          // It keeps the bar's 4.dp height so content below does not shift when loading toggles,
          // and it has zero width because none is set.
          Spacer(Modifier.height(4.dp))
        }
      } as Function4<AnimatedContentScope, Boolean, Composer, Int, Unit>

  /**
   * Back arrow icon of the navigation button.
   */
  internal val `lambda$-2067435730`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2067435730, false) @Composable {
        // The accessibility label is read from the menu_icon_description string resource through
        // stringResource.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.menu_icon_description)
        )
      } as Function2<Composer, Int, Unit>

  /**
   * Illustration showing where the device serial number is found.
   */
  internal val `lambda$-1822138938`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1822138938, false) @Composable {
        // A null description hides the picture from accessibility services. FillWidth scales it to
        // the 350.dp box's width and keeps its aspect ratio.
        Image(
            painter = painterResource(Res.drawable.deviceSerialNumber),
            contentDescription = null,
            modifier = Modifier.size(350.dp),
            contentScale = ContentScale.FillWidth
        )
      } as Function2<Composer, Int, Unit>
}
