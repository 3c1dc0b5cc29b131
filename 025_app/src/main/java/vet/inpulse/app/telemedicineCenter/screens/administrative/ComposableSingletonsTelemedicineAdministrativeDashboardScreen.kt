/*
 * Holds two reusable composable icon lambdas, a menu icon and a back arrow, each labelled with a
 * localized content description, kept as object fields so every caller shares the same lambda
 * instances.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsTelemedicineAdministrativeDashboardScreen {
  /**
   * The description is resolved during composition, so it follows the current locale.
   */
  val menuIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, contentDescription = stringResource(Res.string.menu_icon_description))
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts.
   */
  val backIconLambda: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
      stringResource(Res.string.back_icon_description)
    )
  }
}
