/*
 * Builds a full-width start-acquisition button that is disabled while an acquisition runs and is
 * told whether data already exists. Its click handler reads the change flag when clicked. With
 * pending changes it only opens the save-confirmation dialog; otherwise it hands the view model,
 * the species state and the species-dialog flag to contentStartAcquisition.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.core.models.model.KnownSpecies

internal class NibpRecordProfileScreenContent5118(
    private val hasChanges: State<Boolean>,
    private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    private val knownSpecies: State<KnownSpecies?>,
    private val openSelectKnownSpeciesDialog: MutableState<Boolean>,
    private val viewModel: NibpRecordProfileViewModel,
    private val isInAcquisition: State<Boolean>,
    private val hasData: State<Boolean>
) {
    /**
     * The remember keys are the State holders themselves, not their values, so one click lambda
     * survives recompositions while the holders stay the same, and it still sees current values
     * because it reads them at click time.
     */
    @Composable
    operator fun invoke(content: AnimatedVisibilityScope): Unit = StartAcquisitionButton(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    enabled = !isInAcquisition.value,
    hasData = hasData.value,
    onClick = remember(
        hasChanges,
        confirmSaveBeforeStartAcquisitionDialog,
        knownSpecies,
        openSelectKnownSpeciesDialog,
        viewModel
    ) {
        {
            // Unsaved changes must be confirmed before an acquisition can start
            if (hasChanges.value) {
                confirmSaveBeforeStartAcquisitionDialog.value = true
            } else {
                contentStartAcquisition(viewModel, knownSpecies, openSelectKnownSpeciesDialog)
            }
        }
    }
)
}
