/*
 * Provides the line marker section heading as a composable lambda for a row slot that receives a
 * Color.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.line_marker
import org.jetbrains.compose.resources.stringResource

/**
 * The label comes from the generated line_marker resource and is resolved through stringResource
 * during composition.
 */
internal val chartSettingsLineMarkerTitle: @Composable RowScope.(Color) -> Unit =
    {
        SettingsSectionTitleTextView(stringResource(Res.string.line_marker))
    }
