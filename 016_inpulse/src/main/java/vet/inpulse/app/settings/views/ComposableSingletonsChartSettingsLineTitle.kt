package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_line
import org.jetbrains.compose.resources.stringResource

/**
 * Container of Compose lambdas for ChartSettingsView.kt
 */
internal object ComposableSingletonsChartSettingsLineTitle {
    /**
     * Section title; the color argument is not used.
     */
    internal val chartLineTitle: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.chart_line))
    }
}
