/*
 * Keeps three reusable heading lambdas for the audio settings sections: ECG audio, monitoring and
 * alerts. Each shows its localized string through the shared section-title text view.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.audio_alerts
import zalnenex.app.generated.resources.audio_ecg
import zalnenex.app.generated.resources.audio_monitoring
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsAudioSettingsViewKt {
    /**
     * The RowScope receiver and Color argument give each lambda the same shape as the invoke
     * operators of the section-title objects.
     */
    val `lambda$-30071980`: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.audio_ecg))
    }

    /**
     * Shows the audio monitoring heading.
     */
    val `lambda$-1735798901`: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.audio_monitoring))
    }

    /**
     * Shows the audio alerts heading.
     */
    val `lambda$-902868340`: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.audio_alerts))
    }
}
