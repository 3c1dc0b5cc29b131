/*
 * Keeps one reusable composable lambda that draws a back-arrow icon, which flips automatically in
 * right-to-left layouts.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$ThemeSettingsScreenKt` {
    /**
     * The null content description marks the icon as decorative, so accessibility services do not
     * announce it.
     */
    internal val `lambda$222603961`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
