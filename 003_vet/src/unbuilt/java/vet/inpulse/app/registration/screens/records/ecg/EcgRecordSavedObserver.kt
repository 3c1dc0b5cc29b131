/*
 * Connects the view model's saved-record flow to an EcgRecordSavedCollector and hands it the
 * screen's shared state. With that state, a save can resume a pending acquisition, PDF export or
 * analysis, or else report the picked record. Collection runs in a LaunchedEffect and stops when
 * the composable leaves composition.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.core.models.model.KnownSpecies

@Composable
internal fun EcgRecordSavedObserver(
    viewModel: EcgRecordProfileViewModel,
    screen: EcgRecordProfileScreen,
    eventBus: RegistrationAppEventBus,
    confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    knownSpecies: State<KnownSpecies>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
    settings: InpulseSettings,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String>,
    patientName: State<String>,
    selectedRecordStart: State<Long>,
    isSelectingPdfPath: MutableState<Boolean>,
    idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>
) {
    // Only these four keys restart the effect; the other arguments are captured once, so a new
    // scope or settings instance passed later is ignored until a key changes. The collector reads
    // the flags' .value at each emission, so changes made through the same state objects are still
    // seen.
    LaunchedEffect(viewModel, screen, eventBus, recordString) {
        viewModel.onSaved.collect(
            EcgRecordSavedCollector(
                recordString,
                screen,
                eventBus,
                confirmSaveBeforeStartAcquisitionDialog,
                viewModel,
                knownSpecies,
                selectingKnownSpeciesFor,
                idToConfirmSaveBeforeExportPdfDialog,
                settings,
                scope,
                refCode,
                patientName,
                selectedRecordStart,
                isSelectingPdfPath,
                idToConfirmSaveBeforeStartAnalysisDialog,
            )
        )
    }
}
