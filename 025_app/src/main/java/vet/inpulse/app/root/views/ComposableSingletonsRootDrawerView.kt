/*
 * Defines top-level composable lambdas that render a theme-dependent logo and pairs of localized
 * text labels and 24 dp Material icons, for passing as slot content to other composables. They
 * hold no state and have no required call order beyond being invoked from a composition.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedContentScope
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.about
import zalnenex.app.generated.resources.create_org
import zalnenex.app.generated.resources.devices
import zalnenex.app.generated.resources.inpulse_logo_branco_horizontal
import zalnenex.app.generated.resources.inpulse_logo_branco_horizontal_dark
import zalnenex.app.generated.resources.settings
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The AnimatedContentScope receiver means this can only be invoked from an AnimatedContent content
 * block, whose target state is the Boolean. For example, true selects the dark logo drawable and
 * false selects the default one. A null content description leaves the image undescribed for
 * accessibility.
 */
val logoLambda: @Composable
(AnimatedContentScope.(Boolean) -> Unit) = { darkTheme: Boolean ->
  Image(
      painter =
          painterResource(if (darkTheme) Res.drawable.inpulse_logo_branco_horizontal_dark
                          else Res.drawable.inpulse_logo_branco_horizontal),
      contentDescription = null,
      modifier = Modifier.fillMaxWidth()
  )
}

/**
 * The label text is read through stringResource during composition, so it follows the current
 * resource locale.
 */
val devicesLabelLambda: @Composable
() -> Unit = {
  Text(stringResource(Res.string.devices))
}

/**
 * Icons here and below pass an empty description because their paired label already names the
 * item. Each is fixed at 24 dp.
 */
val routerIconLambda: @Composable
() -> Unit = {
  Icon(
      imageVector = Icons.Default.Router,
      contentDescription = "",
      modifier = Modifier.size(24.dp)
  )
}

val createOrgLabelLambda: @Composable
() -> Unit = {
  Text(stringResource(Res.string.create_org))
}

val addBusinessIconLambda: @Composable
() -> Unit = {
  Icon(
      imageVector = Icons.Default.AddBusiness,
      contentDescription = "",
      modifier = Modifier.size(24.dp)
  )
}

val settingsLabelLambda: @Composable
() -> Unit = {
  Text(stringResource(Res.string.settings))
}

val settingsIconLambda: @Composable
() -> Unit = {
  Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "",
      modifier = Modifier.size(24.dp)
  )
}

val aboutLabelLambda: @Composable
() -> Unit = {
  Text(stringResource(Res.string.about))
}

/**
 * Unlike the three filled icons above, this one uses the outlined style.
 */
val infoIconLambda: @Composable
() -> Unit = {
  Icon(
      imageVector = Icons.Outlined.Info,
      contentDescription = "",
      modifier = Modifier.size(24.dp)
  )
}
