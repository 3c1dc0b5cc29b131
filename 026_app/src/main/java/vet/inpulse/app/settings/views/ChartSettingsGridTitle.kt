/*
 * Provides the grid section heading as a composable lambda for a row slot that is passed a Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.grid
import org.jetbrains.compose.resources.stringResource

/**
 * The generated grid string resource is resolved while composing, so a locale change updates it.
 */
internal val chartSettingsGridTitle: @Composable RowScope.(Color) -> Unit = {
    SettingsSectionTitleTextView(stringResource(Res.string.grid))
}
