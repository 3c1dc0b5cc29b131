/*
 * Starts the anesthetic record profile screen's side effects inside the receiver scope. It first
 * pushes the current tab index into the view model. When the screen carries a patient id, it also
 * pushes the patient. It then launches three concurrent child coroutines: one for snackbar
 * messages, one for navigation, and one for record actions, which gets the dialog flags, settings,
 * record text and patient fields. As children of the receiver, all three end when that scope is
 * cancelled.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.core.models.model.KnownSpecies

internal fun CoroutineScope.anestheticRecordProfileEffects(
    viewModel: AnestheticRecordProfileViewModel,
    screen: AnestheticRecordProfileScreen,
    selectedTabIndex: State<Int>,
    snackbarSender: AppSnackbarSender,
    navigator: Navigator,
    eventBus: RegistrationAppEventBus,
    confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    knownSpecies: State<KnownSpecies?>,
    openSelectKnownSpeciesDialog: MutableState<Boolean>,
    confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
    inpulseSettings: InpulseSettings,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String?>,
    patientName: State<String?>,
    selectedRecordStart: State<Long?>,
    isSelectingPdfPath: MutableState<Boolean>,
) {
    // Reads the tab State once, so later tab changes are not forwarded by this call.
    viewModel.changeTabIndex(selectedTabIndex.value)

    // This step is skipped when the screen has no patient id.
    screen.patientId?.let { pid ->
        viewModel.changePatient(pid)
    }

    launch { snackbarEffect(viewModel, snackbarSender) }

    launch { navigationEffect(viewModel, navigator) }

    // The record effect also gets a separate scope argument, which is distinct from the receiver
    // scope these coroutines run in.
    launch {
        recordEffect(
            viewModel = viewModel,
            screen = screen,
            eventBus = eventBus,
            confirmSaveBeforeStartAcquisitionDialog = confirmSaveBeforeStartAcquisitionDialog,
            knownSpecies = knownSpecies,
            openSelectKnownSpeciesDialog = openSelectKnownSpeciesDialog,
            confirmSaveBeforeExportPdfDialog = confirmSaveBeforeExportPdfDialog,
            inpulseSettings = inpulseSettings,
            scope = scope,
            recordString = recordString,
            refCode = refCode,
            patientName = patientName,
            selectedRecordStart = selectedRecordStart,
            isSelectingPdfPath = isSelectingPdfPath,
        )
    }
}
