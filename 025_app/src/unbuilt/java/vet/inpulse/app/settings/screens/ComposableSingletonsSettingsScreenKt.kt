/*
 * Holds two shared composables. One is a back arrow icon whose content description comes from the
 * localized menu_icon_description string. The other is an empty block.
 */
@file:Suppress("ktlint")

package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$SettingsScreenKt` {
  internal val `lambda$33033421`: @Composable () -> Unit =
    {
      Icon(Icons.AutoMirrored.Filled.ArrowBack,
          stringResource(Res.string.menu_icon_description))
    }

  /**
   * Emits nothing, so any slot given this content draws no UI.
   */
  internal val `lambda$_384748517`: @Composable () -> Unit =
    {
    }
}
