/*
 * Renders the summary part of a settings section as three labeled rows: ECG/PPG speed, ECG gain
 * and capno speed, always emitted in that order. The class takes each current value and its change
 * callback at construction, and invoke places the rows into the caller's column. Each row's title
 * comes from a string resource converted to an annotated string, and its selector is built by a
 * helper that gets the current value and the callback.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.capno_speed
import zalnenex.app.generated.resources.ecg_gain
import zalnenex.app.generated.resources.ecg_ppg_speed
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Every property is read-only and the class keeps no state of its own, so a new selection appears
 * only after the caller builds it again with the updated value from the callback.
 */
internal class SummarySettingsContent(
    private val summaryEcgPpgSpeed: EcgSpeed,
    private val onSelectedSummaryEcgPpgSpeedChanged: (EcgSpeed) -> Unit,
    private val summaryEcgGain: EcgGain,
    private val onSelectedSummaryEcgGainChanged: (EcgGain) -> Unit,
    private val summaryCapnoSpeed: CapnoSpeed,
    private val onSelectedSummaryCapnoSpeedChanged: (CapnoSpeed) -> Unit,
    private val compactMode: Boolean,
) {
    /**
     * Takes the ColumnScope as its receiver so the rows go into that column. compactMode is passed
     * only to the capno row.
     */
    @Composable
    operator fun invoke(settingsSectionView: ColumnScope) = with(settingsSectionView) {
        SettingsSectionItemView(
            title = stringResource(Res.string.ecg_ppg_speed).toAnnotatedString(),
            content = ecgPpgSpeedContent(
                speed = summaryEcgPpgSpeed,
                onSpeedChanged = onSelectedSummaryEcgPpgSpeedChanged,
            ),
        )
        // The gain row uses the content slot, like the speed row above it.
        SettingsSectionItemView(
            title = stringResource(Res.string.ecg_gain).toAnnotatedString(),
            content = ecgGainContent(
                gain = summaryEcgGain,
                onGainChanged = onSelectedSummaryEcgGainChanged,
            ),
        )
        // The capno speed selector goes in the trailing slot rather than the content slot
        SettingsSectionItemView(
            title = stringResource(Res.string.capno_speed).toAnnotatedString(),
            trailingContent = capnoSpeedContent(
                speed = summaryCapnoSpeed,
                onSpeedChanged = onSelectedSummaryCapnoSpeedChanged,
                compactMode = compactMode,
            ),
        )
    }
}
