/*
 * Holds fixed composable lambdas for the settings screen: leading icons drawn in a BoxScope,
 * description blocks in a ColumnScope, an icon-and-label action row, and row slots that take a
 * tint. Each is a val on one object, so it is built once when the object initializes, and callers
 * get the same instance on every recomposition instead of a fresh lambda. None of them keeps state
 * of its own. Text comes from stringResource and one drawable from painterResource, so what they
 * show follows the current resources and theme.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FeaturedPlayList
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.experimental_mode_support_text
import zalnenex.app.generated.resources.notifications_enable_info_message
import zalnenex.app.generated.resources.open_app_language_settings
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.RowOrColumnScope

// Shared composable lambdas (icons and descriptions) used by the settings screen.
internal object `ComposableSingletons$SettingsViewKt` {
  /**
   * Typed to take a tint Color with a RowScope receiver; the body lives in the INSTANCE of another
   * type, and this field only passes that one shared instance on.
   */
  internal val `lambda$-1640300136`: @Composable (RowScope.(tint: Color) -> Unit) =
      ComposableSingletonsSettingsViewKt1.INSTANCE

  internal val `lambda$168113527`: @Composable (RowScope.(tint: Color) -> Unit) =
      ComposableSingletonsSettingsViewKtLambda168113527.INSTANCE

  /**
   * Empty ColumnScope content, for a slot that needs a lambda but should show nothing.
   */
  internal val `lambda$1324364722`: @Composable (ColumnScope.() -> Unit) = {}

  /**
   * Takes the PaddingValues and ignores them, drawing nothing; it fits any slot typed
   * RowOrColumnScope.(PaddingValues) -> Unit.
   */
  internal val `lambda$-1979869824`: @Composable (RowOrColumnScope.(PaddingValues) -> Unit) = {
    paddingValues,
  ->
  }

  /**
   * Every icon here sets contentDescription to null, so accessibility relies on the item's own
   * text to name it.
   */
  internal val `lambda$-103420522`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Translate,
      contentDescription = null,
    )
  }

  /**
   * Icon and label sit in a Row with a bare Modifier, so no spacing or vertical alignment is set
   * here. The label uses bodyMedium from whichever MaterialTheme is current.
   */
  internal val `lambda$-1198193224`: @Composable (RowScope.() -> Unit) = {
    Row(modifier = Modifier) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
      )
      Text(
        text = stringResource(Res.string.open_app_language_settings),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }

  internal val `lambda$1858689556`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Notifications,
      contentDescription = null,
    )
  }

  /**
   * Wraps the notifications info string in SettingsItemDescriptionView so it shows as the item's
   * description text.
   */
  internal val `lambda$-411315569`: @Composable (ColumnScope.() -> Unit) = {
    SettingsItemDescriptionView(text = stringResource(Res.string.notifications_enable_info_message))
  }

  internal val `lambda$317783654`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.FeaturedPlayList,
      contentDescription = null,
    )
  }

  /**
   * Unlike the vector icons, this one loads the cardiology drawable through painterResource, so it
   * depends on that resource being present in Res.
   */
  internal val `lambda$591107486`: @Composable (BoxScope.() -> Unit) = {
    Icon(painter = painterResource(Res.drawable.cardiology), contentDescription = null)
  }

  /**
   * Draws the same Tune icon as lambda$-201293570; the two are separate instances, so changing one
   * does not change the other.
   */
  internal val `lambda$-149038427`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Tune,
      contentDescription = null,
    )
  }

  internal val `lambda$-201293570`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Tune,
      contentDescription = null,
    )
  }

  internal val `lambda$1421909487`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Timeline,
      contentDescription = null,
    )
  }

  internal val `lambda$-1898763830`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Power,
      contentDescription = null,
    )
  }

  internal val `lambda$1388866888`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Router,
      contentDescription = null,
    )
  }

  internal val `lambda$502523901`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.NewReleases,
      contentDescription = null,
    )
  }

  /**
   * Shows the experimental mode support string through the same description view as the
   * notifications text.
   */
  internal val `lambda$-960079454`: @Composable (ColumnScope.() -> Unit) = {
    SettingsItemDescriptionView(text = stringResource(Res.string.experimental_mode_support_text))
  }

  internal val `lambda$-981510983`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Memory,
      contentDescription = null,
    )
  }

  internal val `lambda$1519211834`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.BrightnessMedium,
      contentDescription = null,
    )
  }

  internal val `lambda$80622758`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.MonitorHeart,
      contentDescription = null,
    )
  }

  internal val `lambda$560284824`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Default.DeviceThermostat,
      contentDescription = null,
    )
  }

  /**
   * Outlined notifications icon, distinct from the filled Notifications icon in lambda$1858689556,
   * so the two items look different.
   */
  internal val `lambda$787761637`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Notifications,
      contentDescription = null,
    )
  }

  /**
   * Outlined CloudDownload icon, drawn at the default Icon size and tint from the surrounding
   * content color.
   */
  internal val `lambda$1824363121`: @Composable (BoxScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.CloudDownload,
      contentDescription = null,
    )
  }
}
