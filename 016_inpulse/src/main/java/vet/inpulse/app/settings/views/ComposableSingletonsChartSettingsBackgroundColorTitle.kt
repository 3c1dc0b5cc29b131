package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.background_color
import org.jetbrains.compose.resources.stringResource

/**
 * Container of Compose lambdas for ChartSettingsView.kt
 */
internal object ComposableSingletonsChartSettingsBackgroundColorTitle {
    /**
     * Section title; the color argument is not used.
     */
    internal val backgroundColorTitle: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.background_color))
    }
}
