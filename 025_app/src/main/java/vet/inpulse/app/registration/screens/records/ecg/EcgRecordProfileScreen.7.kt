package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.util.perPlatformExportJson
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies

class EcgRecordProfileScreen : RecordProfileScreen {

    /**
     * Assigned once at construction, so every instance gets its own key and is a separate
     * navigator entry instead of being matched by class.
     */
    override val key: ScreenKey = uniqueScreenKey

}

/**
 * Each of these accessors forwards to the state's value, so a read in composition subscribes to it
 * and a write triggers recomposition.
 */
private var MutableState<Uuid?>.remoteReportRequestIdToCancel
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmExamDeleteDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmLocalReportDeleteDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmDiscardChangesDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmSaveBeforeStartAcquisitionDialog
    get() = this.value
    set(value) { this.value = value }

/**
 * Holds the id the pending confirmation is for, so the action can target that record afterwards.
 */
private var MutableState<Uuid?>.idToConfirmSaveBeforeExportPdfDialog
    get() = this.value
    set(value) { this.value = value }

/**
 * Holds the id of the analysis waiting on the save confirmation.
 */
private var MutableState<Uuid?>.idToConfirmSaveBeforeStartAnalysisDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Dp>.viewWidth
    get() = this.value
    set(value) { this.value = value }

// Without a known species the user is asked to pick one before acquiring.
private fun EcgRecordProfileScreen.startAcquisition(
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>
) {
    // Read once into a local so the null check smart-casts and the same species is used for the
    // call.
    val species = knownSpecies.knownSpecies
    if (species == null) {
        selectingKnownSpeciesFor.selectingKnownSpeciesFor = SelectKnownSpeciesFor.Acquisition
    } else {
        viewModel.startAcquisition(species)
    }
}

private fun EcgRecordProfileScreen.getPathToSaveJson(
    settings: InpulseSettings,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String>,
    patientName: State<String>,
    selectedRecordStart: State<Long?>,
    isSelectingJsonPath: MutableState<Boolean>,
    viewModel: EcgRecordProfileViewModel,
    segmentIndex: Int,
    data: EcgAnalysisRecordData,
    selectedLeads: Set<EcgLead>
) {
    // The selecting flag is switched only from the exporter's callbacks; the chosen path is handed
    // on with the segment and leads captured here.
    settings.perPlatformExportJson(
        scope,
        recordString,
        refCode.refCode,
        patientName.patientName,
        selectedRecordStart.selectedRecordStart,
        { isSelectingJsonPath.isSelectingJsonPath = true },
        { isSelectingJsonPath.isSelectingJsonPath = false },
        { path -> onJsonPathChosen(viewModel, data, segmentIndex, selectedLeads, path) }
    )
}

private fun InpulseSettings.getPathToSavePdf(
    viewModel: EcgRecordProfileViewModel,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String>,
    patientName: State<String>,
    selectedRecordStart: State<Long?>,
    isSelectingPdfPath: MutableState<Boolean>,
    id: Uuid
) {
    // With no local or remote data, no path picker is opened and only a notification is emitted.
    if (viewModel.hasDataLocalOrRemote().not()) {
        viewModel.emitNotification(
            EcgRecordNotification.FailedToBuildPdf.NoData
        )
        return
    }

    perPlatformExportPdf(
        scope,
        recordString,
        refCode.refCode,
        patientName.patientName,
        selectedRecordStart.selectedRecordStart,
        { isSelectingPdfPath.isSelectingPdfPath = true },
        { isSelectingPdfPath.isSelectingPdfPath = false },
        { path -> onPdfPathChosen(viewModel, id, path) },
    )
}

// Without a known species the user is asked to pick one before analysing.
private fun EcgRecordProfileScreen.startAnalysis(
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    id: Uuid
) {
    // Read once into a local so the null check smart-casts and the same species is used for the
    // call.
    val species = knownSpecies.knownSpecies
    if (species == null) {
        // The record id travels with the request, so the species choice stays tied to this
        // analysis.
        selectingKnownSpeciesFor.selectingKnownSpeciesFor = SelectKnownSpeciesFor.Analysis(id)
    } else {
        viewModel.startAnalysis(id, species)
    }
}

private fun EcgRecordProfileScreen.onBackPressed(
    navigator: Navigator,
    hasChanges: State<Boolean>,
    confirmDiscardChangesDialog: MutableState<Boolean>
) {
    // With unsaved changes, going back asks for confirmation instead of popping.
    if (hasChanges.hasChanges) {
        confirmDiscardChangesDialog.confirmDiscardChangesDialog = true
    } else {
        navigator.pop()
    }
}

// Unsaved changes must be confirmed before an analysis is started.
private fun EcgRecordProfileScreen.openAnalysisRequest(
    hasChanges: State<Boolean>,
    idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    id: Uuid
) {
    // With unsaved changes, the id is parked for the confirmation dialog and nothing starts yet.
    if (hasChanges.hasChanges) {
        idToConfirmSaveBeforeStartAnalysisDialog.idToConfirmSaveBeforeStartAnalysisDialog = id
    } else {
        startAnalysis(
            viewModel = viewModel,
            knownSpecies = knownSpecies,
            selectingKnownSpeciesFor = selectingKnownSpeciesFor,
            id = id
        )
    }
}

@Composable
private fun EcgRecordProfileScreen.backButton(
    hasChanges: State<Boolean>,
    confirmDiscardChangesDialog: MutableState<Boolean>,
    navigator: Navigator
) {
    // Keyed on all three inputs so the click lambda stays the same instance across recompositions
    // and is rebuilt only when one of them changes.
    val backClickHandler = remember(
        hasChanges, confirmDiscardChangesDialog, navigator
    ) {
        { onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog) }
    }

    IconButton(onClick = backClickHandler) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

@Composable
private fun RowScope.recordActions(
    viewModel: EcgRecordProfileViewModel,
    isDownloadable: State<Boolean>,
    isDownloadingRecordData: State<Boolean>,
    screen: EcgRecordProfileScreen,
    downloadsProgresses: State<Map<Uuid, Float>>,
    isPersisted: State<Boolean>,
    confirmExamDeleteDialog: MutableState<Boolean>,
    hasChanges: State<Boolean>
) {
    // Download progress is shown only while the record can be downloaded.
    AnimatedVisibility(
        visible = isDownloadable.isDownloadable
    ) {
        downloadProgressContent(
            viewModel = viewModel,
            isDownloadingRecordData = isDownloadingRecordData,
            screen = screen,
            downloadsProgresses = downloadsProgresses,
        )
    }

    // The lambda's own persisted value is passed on rather than re-reading the state, so the
    // outgoing content keeps its old value while the transition runs.
    AnimatedContent(
        targetState = isPersisted.isPersisted
    ) { persisted ->
        examDeleteContent(
            confirmExamDeleteDialog = confirmExamDeleteDialog,
            isPersisted = persisted
        )
    }

    // The bound reference is remembered per view model so the button gets a stable lambda.
    val onSaveClick = remember(viewModel) { viewModel::save }

    // Saving is possible for a new record or one with unsaved changes.
    IconButton(
        onClick = onSaveClick,
        enabled = isPersisted.isPersisted.not() || hasChanges.hasChanges
    ) {
        Icon(Icons.Default.Save, contentDescription = null)
    }
}
