/*
 * Holds fixed composable lambdas for a navigation drawer: a logo that switches with the dark
 * setting, plus localized labels and 24 dp icons for devices, organization creation, settings and
 * about entries. Each lambda is stored once as a value of a singleton object, so every reference
 * reuses the same instance instead of building a new one. The logo lambda runs with an
 * AnimatedContentScope receiver and takes a Boolean. The other lambdas take no arguments.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContentScope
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

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.about
import zalnenex.app.generated.resources.create_org
import zalnenex.app.generated.resources.devices
import zalnenex.app.generated.resources.inpulse_logo_branco_horizontal
import zalnenex.app.generated.resources.inpulse_logo_branco_horizontal_dark
import zalnenex.app.generated.resources.settings

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsRootDrawerViewKt {
  /**
   * The receiver-plus-Boolean shape matches the content lambda that AnimatedContent expects, so
   * this value can be passed to it directly. The body does not use the receiver.
   */
  val logoContent: @Composable AnimatedContentScope.(Boolean) -> Unit =
      @Composable { isDark: Boolean ->
        val logoResource: DrawableResource =
            if (
                isDark
            ) {
              // Choice example: isDark = true selects the _dark drawable, and false selects the
              // plain one.
              Res.drawable.inpulse_logo_branco_horizontal_dark
            } else {
              Res.drawable.inpulse_logo_branco_horizontal
            }
        // A null contentDescription leaves the logo unannounced by accessibility services, and
        // fillMaxWidth stretches it to the width its parent allows.
        Image(
            painter = painterResource(logoResource),
            contentDescription = null,
            modifier
            =
             Modifier.fillMaxWidth
            ()
        )
      }

  val devicesText: @Composable () -> Unit =
      @Composable {
        // stringResource looks up the text during composition, so the label follows the current
        // locale.
        Text(text = stringResource(Res.string.devices))
      }

  val routerIcon: @Composable () -> Unit =
      @Composable {
        // All four icons in this object use the same fixed 24 dp size, so they line up beside
        // their labels.
        Icon(
            imageVector = Icons.Default.Router,
            contentDescription = "",
            modifier
            =
             Modifier.size
            (24.dp)
        )
      }

  val createOrgText: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(Res.string.create_org))
      }

  val addBusinessIcon: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Icons.Default.AddBusiness,
            contentDescription = "",
            modifier
            =
             Modifier.size
            (24.dp)
        )
      }

  val settingsText: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(Res.string.settings))
      }

  val settingsIcon: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "",
            modifier
            =
             Modifier.size
            (24.dp)
        )
      }

  val aboutText: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(Res.string.about))
      }

  val infoIcon: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = "",
            modifier
            =
             Modifier.size
            (24.dp)
        )
      }
}
