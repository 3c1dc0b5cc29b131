/*
 * Takes each Uuid from a flow and decides what follows it, using dialog flags held in Compose
 * state. Pending confirmations are checked in a fixed order: starting acquisition, then exporting
 * a PDF, then starting analysis. The first one that is set runs its helper, is cleared, and ends
 * the emit. Only when none is pending and the screen has a receiverId is the id sent on the event
 * bus as a picked record.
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

class EcgRecordPickCollector<T>(
    private val screen: EcgRecordProfileScreen,
    private val eventBus: RegistrationAppEventBus,
    private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    private val viewModel: EcgRecordProfileViewModel,
    private val knownSpecies: State<KnownSpecies?>,
    private val selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    private val idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val refCode: State<String>,
    private val patientName: State<String>,
    private val selectedRecordStart: State<Long?>,
    private val isSelectingPdfPath: MutableState<Boolean>,
    private val idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
) : FlowCollector<Uuid> {

    /**
     * Each emit acts at most once, so a single id never both resumes a pending action and gets
     * reported as picked.
     */
    override suspend fun emit(it: Uuid) {
        if (confirmSaveBeforeStartAcquisitionDialog.value) {
            startAcquisition(viewModel, knownSpecies, selectingKnownSpeciesFor)
            // Cleared after the helper runs, so the next id is not taken as another acquisition
            // confirmation.
            confirmSaveBeforeStartAcquisitionDialog.value = false
            return
        }

        val idPdf = idToConfirmSaveBeforeExportPdfDialog.value
        if (idPdf != null) {
            getPathToSavePdf(
                viewModel = viewModel,
                settings = settings,
                scope = scope,
                recordString = recordString,
                refCode = refCode,
                patientName = patientName,
                selectedRecordStart = selectedRecordStart,
                isSelectingPdfPath = isSelectingPdfPath,
                idPdf
            )
            // Resetting to null ends the pending export; otherwise every later id would reopen the
            // PDF path choice.
            idToConfirmSaveBeforeExportPdfDialog.value = null
            return
        }

        val idAnalysis = idToConfirmSaveBeforeStartAnalysisDialog.value
        if (idAnalysis != null) {
            startAnalysis(
                viewModel = viewModel,
                knownSpecies = knownSpecies,
                selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                idAnalysis
            )
            // Cleared the same way, so analysis starts once for this confirmation.
            idToConfirmSaveBeforeStartAnalysisDialog.value = null
            return
        }

        // emit this id through the event bus if screen was opened for picking
        if (screen.receiverId != null) {
            // Pairs the screen's receiverId with the emitted id, so a listener can match the pick
            // to its request.
            eventBus.sendEvent(RegistrationAppEvent.EcgRecordPicked(screen.receiverId, it))
        }
    }
}
