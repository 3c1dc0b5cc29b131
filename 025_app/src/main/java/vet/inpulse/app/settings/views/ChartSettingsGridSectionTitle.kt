/*
 * Renders the grid section heading in the chart settings by passing the localized grid string to
 * the shared section-title text view.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.grid
import org.jetbrains.compose.resources.stringResource

internal object ChartSettingsGridSectionTitle {
    @Composable
    operator fun invoke(rowScope: RowScope, color: Color) {
        // The text is looked up from the generated resource table during composition, so it
        // follows the active locale.
        SettingsSectionTitleTextView(stringResource(Res.string.grid))
    }
}
