package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.source_of_audio_beeps

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.settings.views.SettingsSectionTitleTextView

/**
 * Holds the audio beep source section title as a stored composable lambda, so callers pass it
 * where a RowScope.(Color) header slot is expected.
 */
internal object SourceOfAudioBeepsSectionTitle {
    // Section header content; the color passed in by the section is ignored and the title keeps its default color.
    val content: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.source_of_audio_beeps))
    }
}
