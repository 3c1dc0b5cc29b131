/*
 * Keeps one back-arrow icon lambda as a reusable value, so callers pass the same instance each
 * time; its content description is the localized menu_icon_description string.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsTelemedicineClinicsListScreen {
  val `lambda-1`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.menu_icon_description))
  }
}
