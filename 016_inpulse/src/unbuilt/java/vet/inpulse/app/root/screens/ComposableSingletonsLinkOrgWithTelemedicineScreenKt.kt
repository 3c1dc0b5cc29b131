/*
 * Builds one composable lambda, created once with its holding object and then shared, that draws
 * the back arrow for this screen's navigation button.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description

import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$LinkOrgWithTelemedicineScreenKt` {
  /**
   * Back arrow icon of the navigation button.
   */
  internal val `lambda$859231464`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(859231464, false) @Composable {
        // The label comes from back_icon_description. The auto-mirrored arrow flips direction in
        // right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
      } as Function2<Composer, Int, Unit>
}
