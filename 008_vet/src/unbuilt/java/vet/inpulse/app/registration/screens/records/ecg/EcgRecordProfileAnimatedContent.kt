/*
 * Renders the start-new-analysis area of the ECG record profile as a composable lambda meant for
 * an AnimatedContent keyed on a Boolean. When that Boolean is true, it lays out a row or column
 * holding a nested AnimatedContent that switches on whether report-request validation passes, and
 * a progress button. The constructor takes State and MutableState holders instead of plain values,
 * so their current contents are read while composing or when the button is clicked.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.initializing
import zalnenex.app.generated.resources.start_new_analysis

import org.jetbrains.compose.resources.stringResource

import kotlin.uuid.Uuid

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.ecg.EcgReportRequestValidationState
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Implementing the composable function type lets an instance be passed straight as the content
 * argument of AnimatedContent, where the Boolean argument is the target state being shown.
 */
class EcgRecordProfileAnimatedContent(
    private val useColumn: Boolean,
    private val buttonStatus: ButtonStatus,
    private val hasChanges: State<Boolean>,
    private val idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid>,
    private val knownSpecies: State<KnownSpecies?>,
    private val viewModel: EcgRecordProfileViewModel,
    private val requestReportValidation: State<EcgReportRequestValidationState>,
    private val isDownloadingRecordData: State<Boolean>,
    private val selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
) : @Composable (AnimatedContentScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, startAnalysis: Boolean) {
        // With a false target nothing is emitted, so the outer transition animates between an
        // empty slot and this layout.
        if (!startAnalysis) return

        RowOrColumn(
            useColumn = useColumn,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.center,
        ) {
            // Reading the State value here subscribes this scope, so a change in validation
            // recomposes it and retargets the nested AnimatedContent between its valid and invalid
            // content.
            val validation = requestReportValidation.value
            AnimatedContent(
                targetState = validation.isValid,
                content = EcgRecordProfileValidationContent(viewModel),
            )

            // Start new analysis button area
            ButtonWithProgressIndicatorView(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                status = buttonStatus,
                enabled = !isDownloadingRecordData.value,
                text = stringResource(Res.string.start_new_analysis),
                progressText = stringResource(Res.string.initializing) + "...",
                onClick = remember(hasChanges, idToConfirmSaveBeforeStartAnalysisDialog, knownSpecies, viewModel) {
                    {
                        // A new random Uuid is made on every click, so each call to
                        // openAnalysisRequest gets a distinct id even when the other holders are
                        // unchanged.
                        val id = Uuid.random()
                        openAnalysisRequest(
                            hasChanges,
                            idToConfirmSaveBeforeStartAnalysisDialog,
                            viewModel,
                            knownSpecies,
                            selectingKnownSpeciesFor,
                            id,
                        )
                    }
                }
            )
        }
    }
}
