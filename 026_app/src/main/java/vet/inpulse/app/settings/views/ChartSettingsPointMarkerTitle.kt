/*
 * Provides the point marker section heading as a composable lambda for a row slot that receives a
 * Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.point_marker
import org.jetbrains.compose.resources.stringResource

/**
 * The heading text comes from the generated point_marker resource and is resolved with
 * stringResource during composition.
 */
internal val chartSettingsPointMarkerTitle: @Composable RowScope.(Color) -> Unit =
    {
        SettingsSectionTitleTextView(stringResource(Res.string.point_marker))
    }
