/*
 * Holds three composable lambdas for the organization billing info screen as fields of one object,
 * each built once at initialization. The first takes a Boolean loading flag and shows an
 * indeterminate bar or an equal-height spacer. The other two draw the same back arrow, one
 * labelled from back_icon_description and one unlabelled.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description

import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$OrgBillingInfosScreenKt` {
  /**
   * Loading bar while busy, otherwise a spacer of the same height.
   */
  internal val `lambda$-580112687`: Function4<AnimatedContentScope, Boolean, Composer, Int, Unit> =
      composableLambdaInstance(-580112687, false) @Composable {
          // The scope is ignored, so only the Boolean chooses the branch. The trailing Composer
          // and Int in the cast follow Compose's calling convention.
          _: AnimatedContentScope, isLoading: Boolean ->
        if (isLoading) {
          // The bar is indeterminate because no progress value is given, and it spans the full
          // width at 4.dp.
          LinearProgressIndicator(
              modifier = Modifier.fillMaxWidth().height(4.dp),
              color = MaterialTheme.colorScheme.primary
          )
        } else {
          // It matches the bar's 4.dp height so the layout below holds its place when loading
          // ends.
          Spacer(Modifier.height(4.dp))
        }
      } as Function4<AnimatedContentScope, Boolean, Composer, Int, Unit>

  /**
   * Back arrow icon of the navigation button.
   */
  internal val `lambda$132806324`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(132806324, false) @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
      } as Function2<Composer, Int, Unit>

  /**
   * Back arrow icon without a content description.
   */
  internal val `lambda$-1840628289`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1840628289, false) @Composable {
        // With a null description, screen readers skip this icon, so any label must come from the
        // enclosing control.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
      } as Function2<Composer, Int, Unit>
}
