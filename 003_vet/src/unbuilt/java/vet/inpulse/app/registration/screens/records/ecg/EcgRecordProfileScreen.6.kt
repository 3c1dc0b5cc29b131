/*
 * Shows the profile of one ECG record: building is handed to an EcgRecordProfileScreenBuilder for
 * the record id, and private handlers act on Compose MutableState values owned by the caller. Each
 * handler reads or writes those values through the set, read and write helpers, then calls
 * EcgRecordProfileViewModel to start an acquisition or analysis after a species pick, request a
 * remote report, delete the exam or a local report, or cancel a remote report request. The delete
 * buttons close their confirmation flag before calling the view model.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ElectricBolt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

class EcgRecordProfileScreen(
    private val recordId: Uuid,
) : RecordProfileScreen{
    override fun getBuilder(): RecordProfileScreenBuilder = EcgRecordProfileScreenBuilder(recordId)
    /**
     * Hides the discard confirmation first, then leaves the screen by popping the current entry
     * off the navigator.
     */
    private fun discardChanges(navigator: Navigator, confirmDiscardChangesDialog: MutableState<Boolean>) {
        setConfirmDiscardChangesDialog(confirmDiscardChangesDialog, false)
        navigator.pop()
    }

    private fun onKnownSpeciesSelected(
        viewModel: EcgRecordProfileViewModel,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        species: KnownSpecies,
    ) {
        // The pending target decides what the chosen species is used for: Acquisition starts an
        // acquisition, Analysis starts an analysis for its reportId, and null means nothing was
        // pending, so no view model call is made.
        when(val selectingFor = readSelectingKnownSpeciesFor(selectingKnownSpeciesFor)) {
            SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(species)
            is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(selectingFor.reportId, species)
            null -> {}
        }
        // The pending selection is cleared whether or not an action was started
        writeSelectingKnownSpeciesFor(selectingKnownSpeciesFor, null)
    }

    @Composable
    private fun ContentActionButton(
        viewModel: EcgRecordProfileViewModel,
    ) {
        // Keyed on viewModel, so the same bound reference survives recompositions and a new one is
        // made only when a different view model is passed.
        val onClick = remember(viewModel) {
            viewModel::requestRemoteReport
        }
        Button(onClick) {
            Icon(contentDescription = "Score Stage", imageVector = Icons.Outlined.ElectricBolt)
        }
    }

    @Composable
    private fun ExamDeleteButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        viewModel: EcgRecordProfileViewModel,
    ) {
        // The trailing Unit makes the lambda return Unit whatever delete returns, matching
        // Button's onClick type.
        val onConfirm = remember(confirmExamDeleteDialog, viewModel) {
            {
                setExamDeleteDialog(confirmExamDeleteDialog, false)
                viewModel.delete()
                Unit
            }
        }
        // Error container colours are copied over the default button colours to mark the action as
        // destructive.
        Button(
            onConfirm, colors = ButtonDefaults.buttonColors().copy(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )) {
            Icon(contentDescription = "Delete Exam", imageVector = Icons.Outlined.Delete)
        }
    }

    @Composable
    private fun LocalReportDeleteButton(
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<Uuid?>,
        viewModel: EcgRecordProfileViewModel,
    ) {
        val onConfirm = remember(confirmLocalReportDeleteDialog, localReportIdToDelete, viewModel) {
            {
                setConfirmLocalReportDeleteDialog(confirmLocalReportDeleteDialog, false)
                // With no stored id, the read yields null and deleteLocalReport is skipped, though
                // the dialog has already been closed.
                readLocalReportIdToDelete(localReportIdToDelete)?.let(viewModel::deleteLocalReport)
                Unit
            }
        }
        Button(
            onConfirm, colors = ButtonDefaults.buttonColors().copy(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )) {
            Icon(contentDescription = "Delete Report", imageVector = Icons.Outlined.Delete)
        }
    }

    private fun cancelRemoteReportRequest(
        viewModel: EcgRecordProfileViewModel,
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        reason: String,
    ) {
        // Precondition: a request id must be stored; if it is null, !! throws before the view
        // model is called and before the stored id is cleared.
        val requestId = readRemoteRequestId(remoteReportRequestIdToCancel)!!
        viewModel.cancelRemoteReportRequest(requestId, reason)
        writeRemoteRequestId(remoteReportRequestIdToCancel, null)
    }
}
