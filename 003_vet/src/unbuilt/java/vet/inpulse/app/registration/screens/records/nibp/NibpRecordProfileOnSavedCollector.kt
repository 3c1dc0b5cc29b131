/*
 * Routes each successful save of an NIBP record by checking which confirm-save dialog flag is set.
 * This lets a save started from one of those dialogs continue into the action that needed it. The
 * dialog flags are MutableState shared with the screen, and this collector both reads and clears
 * them. A flag must therefore still be true when onSaved emits for its branch to run.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Owns the [NibpRecordProfileViewModel.onSaved] collector body — after a save it resumes
 * the action whose confirm-save dialog is open (start acquisition or export PDF);
 * otherwise, when the screen has a receiver, the saved record is sent to it.
 */
private class NibpRecordProfileOnSavedCollector(
    private val screen: NibpRecordProfileScreen,
    private val eventBus: RegistrationAppEventBus,
    private val confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    private val viewModel: NibpRecordProfileViewModel,
    private val knownSpecies: State<KnownSpecies?>,
    private val openSelectKnownSpeciesDialog: MutableState<Boolean>,
    private val confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val refCode: State<String>,
    private val patientName: State<String>,
    private val selectedRecordStart: State<Long>,
    private val isSelectingPdfPath: MutableState<Boolean>,
) {
    /**
     * Suspends for as long as onSaved keeps emitting, so it needs its own coroutine; code after
     * the call waits until the flow ends.
     */
    suspend fun collectOnSaved() {
        viewModel.onSaved.collect { id ->
            when {
                // If both flags are true, start acquisition runs first. The export flag stays set,
                // so the next save emission goes to the export branch.
                confirmSaveBeforeStartAcquisitionDialog.value -> {
                    startAcquisition(viewModel, knownSpecies, openSelectKnownSpeciesDialog)
                    // Clearing the flag after the call means a later plain save falls through to
                    // the export or receiver branch.
                    confirmSaveBeforeStartAcquisitionDialog.value = false
                }
                confirmSaveBeforeExportPdfDialog.value -> {
                    getPathToSavePdf(
                        viewModel = viewModel,
                        settings = settings,
                        scope = scope,
                        recordString = recordString,
                        refCode = refCode,
                        patientName = patientName,
                        selectedRecordStart = selectedRecordStart,
                        isSelectingPdfPath = isSelectingPdfPath,
                    )
                    // Cleared in the same way, so one confirmation exports only once.
                    confirmSaveBeforeExportPdfDialog.value = false
                }
                else -> if (screen.receiverId != null) {
                    // The receiver gets the id emitted by onSaved, which is the id of the record
                    // just saved.
                    eventBus.sendEvent(
                        RegistrationAppEvent.NibpRecordPicked(
                            screen.receiverId,
                            id,
                        ),
                    )
                }
            }
        }
    }
}
