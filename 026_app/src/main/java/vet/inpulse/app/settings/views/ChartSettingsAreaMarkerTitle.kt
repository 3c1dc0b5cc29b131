/*
 * Provides the area marker section heading as a composable lambda for a row slot that receives a
 * Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.area_marker
import org.jetbrains.compose.resources.stringResource

/**
 * The label is looked up with stringResource during composition, so it follows the current locale.
 */
internal val chartSettingsAreaMarkerTitle: @Composable RowScope.(Color) -> Unit =
    {
        SettingsSectionTitleTextView(stringResource(Res.string.area_marker))
    }
