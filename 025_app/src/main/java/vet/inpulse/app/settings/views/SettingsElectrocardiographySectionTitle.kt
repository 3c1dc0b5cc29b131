/*
 * Renders the electrocardiography section heading in the settings screen by passing the localized
 * string to the shared section-title text view.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.electrocardiography
import org.jetbrains.compose.resources.stringResource

internal object SettingsElectrocardiographySectionTitle {
    @Composable
    operator fun invoke(rowScope: RowScope, color: Color) {
        // The text is looked up from the generated resource table during composition, so it
        // follows the active locale.
        SettingsSectionTitleTextView(stringResource(Res.string.electrocardiography))
    }
}
