/*
 * Draws a two-option toggle between standard and advanced ECG sampling rates inside a
 * single-choice segmented button row. The view state's advancedEcgSamplingFrequency flag decides
 * which button is selected. A click only reports the chosen value through the callback, so the row
 * changes only after the caller supplies new view state.
 */
package vet.inpulse.app.settings.views

import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sampling_rate_advanced
import zalnenex.app.generated.resources.sampling_rate_standard
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.views.SegmentedTextButtonView

internal class SegmentedButtonRowContent(
    private val viewState: EcgSamplingFrequencySettingsViewState,
    private val onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(scope: SingleChoiceSegmentedButtonRowScope) {
        // Standard is selected exactly when the flag is false, so exactly one of the two buttons
        // shows as selected.
        scope.SegmentedTextButtonView(
            selected = !viewState.advancedEcgSamplingFrequency,
            label = { stringResource(Res.string.sampling_rate_standard) },
            shape =  SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            onClick = { onAdvancedEcgSamplingFrequencyChanged(false) },
        )
        scope.SegmentedTextButtonView(
            selected = viewState.advancedEcgSamplingFrequency,
            label = { stringResource(Res.string.sampling_rate_advanced) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            onClick = { onAdvancedEcgSamplingFrequencyChanged(true) },
        )
    }
}
