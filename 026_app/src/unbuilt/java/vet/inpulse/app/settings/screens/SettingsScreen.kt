/*
 * Holds a back-arrow icon whose content description comes from a localized string resource, plus
 * an empty composable that draws nothing.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

@Composable
private fun BackButtonContent() {
    // The localized description, rather than a null one, lets screen readers announce this icon.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.menu_icon_description)
    )
}

// Empty content slot
@Composable
private fun EmptyContent() {
}
