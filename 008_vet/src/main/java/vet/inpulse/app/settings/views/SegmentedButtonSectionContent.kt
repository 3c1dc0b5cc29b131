/*
 * Wraps the standard/advanced toggle in a padded single-choice segmented button row, passing the
 * view state and callback straight through.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.views.RowOrColumnScope

internal class SegmentedButtonSectionContent(
    private val viewState: EcgSamplingFrequencySettingsViewState,
    private val onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.padding(paddingValues),
        ) {
            // A new SegmentedButtonRowContent is built on each recomposition and given this row's
            // scope, which its buttons need so they can be placed as segmented items of the row.
            SegmentedButtonRowContent(viewState, onAdvancedEcgSamplingFrequencyChanged).invoke(this)
        }
    }
}
