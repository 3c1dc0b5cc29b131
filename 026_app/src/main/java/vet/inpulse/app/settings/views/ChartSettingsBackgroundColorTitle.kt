/*
 * Provides the background color section heading as a composable lambda for a row slot that
 * receives a Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.background_color
import org.jetbrains.compose.resources.stringResource

/**
 * The label is resolved through stringResource during composition, so it follows the active
 * locale.
 */
internal val chartSettingsBackgroundColorTitle: @Composable RowScope.(Color) -> Unit =
    {
        SettingsSectionTitleTextView(stringResource(Res.string.background_color))
    }
