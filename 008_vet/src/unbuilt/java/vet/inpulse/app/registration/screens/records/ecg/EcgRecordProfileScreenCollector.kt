/*
 * Receives the id of each emitted record and decides what that emission means. If a save was
 * requested before another action, it resumes that action; otherwise it reports the record as
 * picked. Shared dialog states mark the pending actions: a Boolean for acquisition, and Uuid
 * holders for PDF export and analysis. They are checked in a fixed order, only the first match
 * runs, and its marker is then cleared.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

@OptIn(ExperimentalUuidApi::class)
internal class EcgRecordProfileScreenCollector(
    private val screen: EcgRecordProfileScreen,
    private val eventBus: RegistrationAppEventBus,
    private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    private val viewModel: EcgRecordProfileViewModel,
    private val knownSpecies: State<KnownSpecies>,
    private val selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor>,
    private val idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val refCode: State<String?>,
    private val patientName: State<String?>,
    private val selectedRecordStart: State<Long>,
    private val isSelectingPdfPath: MutableState<Boolean>,
    private val idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
) : FlowCollector<Uuid> {
    override suspend fun emit(recordId: Uuid) {
        // Resumes whichever pending action is waiting on this emission, otherwise reports the picked record.
        if (confirmSaveBeforeStartAcquisitionDialog.value) {
            // Acquisition is checked first. When its flag is set, any pending PDF or analysis id
            // is left in place and is handled by a later emission.
            startAcquisition(viewModel, knownSpecies, selectingKnownSpeciesFor)
            confirmSaveBeforeStartAcquisitionDialog.value = false
            return
        }
        val idPdf = idToConfirmSaveBeforeExportPdfDialog.value
        if (idPdf != null) {
            // The export uses the id stored in the dialog state, not the emitted recordId. The
            // emitted value only triggers the step.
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
            // As with the PDF path, the analysis starts for the stored id, and clearing it
            // afterwards stops a later emission from starting it again.
            startAnalysis(viewModel, knownSpecies, selectingKnownSpeciesFor, idAnalysis)
            idToConfirmSaveBeforeStartAnalysisDialog.value = null
            return
        }
        // Reached only when no pending action is set. If receiverId is null, the emission is
        // dropped and no event is sent.
        screen.receiverId?.let { eventBus.sendEvent(RegistrationAppEvent.EcgRecordPicked(it, recordId)) }
    }
}
