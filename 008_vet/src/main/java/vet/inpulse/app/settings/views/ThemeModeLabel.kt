/*
 * Turns a ThemeMode into its localized label from the generated string resources, for display in
 * settings views.
 */
package vet.inpulse.app.settings.views

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import zalnenex.app.generated.resources.system_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode

internal object ThemeModeLabel {
    @Composable
    operator fun invoke(mode: ThemeMode): String = when (mode) {
        ThemeMode.LIGHT -> stringResource(Res.string.light_theme)
        ThemeMode.DARK -> stringResource(Res.string.dark_theme)
        ThemeMode.SYSTEM -> stringResource(Res.string.system_text)
    }
}
