package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.point_marker
import org.jetbrains.compose.resources.stringResource

/**
 * Container of Compose lambdas for ChartSettingsView.kt
 */
internal object ComposableSingletonsChartSettingsPointMarkerTitle {
    /**
     * Section title; the color argument is not used.
     */
    internal val pointMarkerTitle: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.point_marker))
    }
}
