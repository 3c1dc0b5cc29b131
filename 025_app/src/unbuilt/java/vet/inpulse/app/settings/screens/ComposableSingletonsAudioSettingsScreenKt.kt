/*
 * Holds one shared composable that draws the auto-mirrored back arrow icon with no content
 * description, so accessibility services announce nothing for it.
 */
@file:Suppress("ktlint")

package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$AudioSettingsScreenKt` {
  internal val `lambda$1757742751`: @Composable () -> Unit =
    {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}
