/*
 * Renders the point-marker section heading in the chart settings by passing the localized
 * point-marker string to the shared section-title text view.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.point_marker
import org.jetbrains.compose.resources.stringResource

internal object ChartSettingsPointMarkerSectionTitle {
    @Composable
    operator fun invoke(rowScope: RowScope, color: Color) {
        // The text is looked up from the generated resource table during composition, so it
        // follows the active locale.
        SettingsSectionTitleTextView(stringResource(Res.string.point_marker))
    }
}
