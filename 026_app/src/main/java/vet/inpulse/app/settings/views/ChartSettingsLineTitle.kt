/*
 * Provides the chart line section heading as a composable lambda for a row slot that receives a
 * Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_line
import org.jetbrains.compose.resources.stringResource

/**
 * The chart_line string resource is resolved during composition, so the heading follows the
 * current locale.
 */
internal val chartSettingsLineTitle: @Composable RowScope.(Color) -> Unit = {
    SettingsSectionTitleTextView(stringResource(Res.string.chart_line))
}
