/*
 * Handles each saved-record id from a flow by checking Compose state shared with the calling
 * screen for an action that was waiting on the save. Pending work is marked by a Boolean flag for
 * acquisition and by nullable ids for PDF export and analysis. Each emission runs at most one
 * branch, checked in the order acquisition, PDF export, analysis, and clears that branch's marker.
 * A record is reported as picked on the event bus only when no marker is set and the screen has a
 * receiver id.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * The state objects belong to the calling composable, so writes made here are seen by that
 * composable.
 */
internal class EcgRecordSavedCollector(
    private val recordString: String,
    private val screen: EcgRecordProfileScreen,
    private val eventBus: RegistrationAppEventBus,
    private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    private val viewModel: EcgRecordProfileViewModel,
    private val knownSpecies: State<KnownSpecies>,
    private val selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    private val idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val refCode: State<String>,
    private val patientName: State<String>,
    private val selectedRecordStart: State<Long>,
    private val isSelectingPdfPath: MutableState<Boolean>,
    private val idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>
) : FlowCollector<Uuid> {
    override suspend fun emit(value: Uuid) {
        // An action that waited for the save runs first; otherwise the saved record is reported as picked
        if (confirmSaveBeforeStartAcquisitionDialog.value) {
            startAcquisition(viewModel, knownSpecies, selectingKnownSpeciesFor)
            // Cleared after the action so that a later save does not start acquisition a second
            // time.
            confirmSaveBeforeStartAcquisitionDialog.value = false
            return
        }
        // PDF export uses the id stored when export was requested, not the newly saved id passed
        // in value.
        val idPdf = idToConfirmSaveBeforeExportPdfDialog.value
        if (idPdf != null) {
            getPathToSavePdf(
                viewModel,
                settings,
                scope,
                recordString,
                refCode,
                patientName,
                selectedRecordStart,
                isSelectingPdfPath,
                idPdf,
            )
            idToConfirmSaveBeforeExportPdfDialog.value = null
            return
        }
        val idAnalysis = idToConfirmSaveBeforeStartAnalysisDialog.value
        if (idAnalysis != null) {
            // As with PDF export, analysis uses the stored id rather than value.
            startAnalysis(viewModel, knownSpecies, selectingKnownSpeciesFor, idAnalysis)
            idToConfirmSaveBeforeStartAnalysisDialog.value = null
            return
        }
        // With a null receiverId and no pending action, the emission has no effect.
        screen.receiverId?.let { receiverId ->
            eventBus.sendEvent(RegistrationAppEvent.EcgRecordPicked(receiverId, value))
        }
    }
}
