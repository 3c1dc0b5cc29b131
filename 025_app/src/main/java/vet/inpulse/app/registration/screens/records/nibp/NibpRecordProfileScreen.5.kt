package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.StringResource
import org.koin.core.component.KoinComponent
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Profile screen for one NIBP record, identified by key. UI state is read and written through the
 * small accessor helpers below, which take the State holders as parameters.
 */
class NibpRecordProfileScreen(
    private val key: String,
) : KoinComponent, RecordProfileScreen {

    /**
     * These accessors only read or write .value. Called inside a composable, a read subscribes
     * that scope to the state, so it recomposes when the value changes.
     */
    private fun readPdfExportState(pdfExportState: State<ButtonState>): ButtonState {
        return pdfExportState.value
    }

    private fun readKnownSpecies(knownSpecies: State<KnownSpecies?>): KnownSpecies? {
        return knownSpecies.value
    }

    private fun readIsDownloadingRecordData(isDownloadingRecordData: State<Boolean>): Boolean {
        return isDownloadingRecordData.value
    }

    private fun readRecordingLottieData(recordingLottieData: LottieCompositionResult): LottieComposition? {
        return recordingLottieData.value
    }

    private fun readTitle(title: State<StringResource>): StringResource {
        return title.value
    }

    private fun readOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog: MutableState<Boolean>): Boolean {
        return openSelectKnownSpeciesDialog.value
    }

    private fun writeOpenSelectKnownSpeciesDialog(
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        openSelectKnownSpeciesDialog.value = value
    }

    private fun readConfirmExamDeleteDialog(confirmExamDeleteDialog: MutableState<Boolean>): Boolean {
        return confirmExamDeleteDialog.value
    }

    private fun writeConfirmExamDeleteDialog(
        confirmExamDeleteDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmExamDeleteDialog.value = value
    }

    private fun readConfirmDiscardChangesDialog(confirmDiscardChangesDialog: MutableState<Boolean>): Boolean {
        return confirmDiscardChangesDialog.value
    }

    private fun writeConfirmDiscardChangesDialog(
        confirmDiscardChangesDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmDiscardChangesDialog.value = value
    }

    /**
     * Unlike the other dialog accessors, this one and the three after it are public rather than
     * private.
     */
    fun readConfirmSaveBeforeExportPdfDialog(confirmSaveBeforeExportPdfDialog: MutableState<Boolean>): Boolean {
        return confirmSaveBeforeExportPdfDialog.value
    }

    fun writeConfirmSaveBeforeExportPdfDialog(
        confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmSaveBeforeExportPdfDialog.value = value
    }

    fun readConfirmSaveBeforeStartAcquisitionDialog(confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>): Boolean {
        return confirmSaveBeforeStartAcquisitionDialog.value
    }

    fun writeConfirmSaveBeforeStartAcquisitionDialog(
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmSaveBeforeStartAcquisitionDialog.value = value
    }

    private fun readIsSelectingPdfPath(isSelectingPdfPath: MutableState<Boolean>): Boolean {
        return isSelectingPdfPath.value
    }

    private fun writeIsSelectingPdfPath(
        isSelectingPdfPath: MutableState<Boolean>,
        value: Boolean,
    ) {
        isSelectingPdfPath.value = value
    }

    private fun readEnableExportButton(enableExportButton: State<Boolean>): Boolean {
        return enableExportButton.value
    }

    private fun getPathToSavePdf(
        viewModel: NibpRecordProfileViewModel,
        settings: InpulseSettings,
        scope: CoroutineScope,
        recordString: String,
        refCode: State<String>,
        patientName: State<String>,
        selectedRecordStart: State<Long?>,
        isSelectingPdfPath: MutableState<Boolean>,
    ) {
        // A path is only asked for when the view model reports data held locally or remotely;
        // otherwise no picker opens and a NoData notification is emitted.
        if (viewModel.hasDataLocalOrRemote()) {
            // The first callback sets isSelectingPdfPath to true and the second sets it to false,
            // so the screen can track whether path selection is in progress; viewModel::exportPdf
            // is handed over to do the export itself.
            perPlatformExportPdf(
                settings,
                scope,
                recordString,
                readRefCode(refCode),
                readPatientName(patientName),
                readSelectedRecordStart(selectedRecordStart),
                { writeIsSelectingPdfPath(isSelectingPdfPath, true) },
                { writeIsSelectingPdfPath(isSelectingPdfPath, false) },
                viewModel::exportPdf,
            )
        } else {
            viewModel.emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.NoData)
        }
    }

    /**
     * Acquisition needs a known species. When none is set, the species selection dialog opens
     * instead and nothing starts, so the user has to pick one and start again.
     */
    private fun startAcquisition(
        viewModel: NibpRecordProfileViewModel,
        knownSpecies: State<KnownSpecies?>,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
    ) {
        val speciesValue = readKnownSpecies(knownSpecies)
        if (speciesValue === null) {
            writeOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog, true)
        } else {
            viewModel.startAcquisition(speciesValue)
        }
    }

    /**
     * With unsaved changes, leaving asks for confirmation through the discard dialog rather than
     * popping the screen; with none, the screen is popped at once.
     */
    private fun onBackPressed(
        navigator: Navigator,
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        if (readHasChanges(hasChanges)) {
            writeConfirmDiscardChangesDialog(confirmDiscardChangesDialog, true)
        } else {
            navigator.pop()
        }
    }

    @Composable
    private fun BackIconButton(
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>,
        navigator: Navigator,
    ) {
        IconButton(
            onClick = { onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog) },
            content = {
                UpstreamIcons.UpArrow(
                    AppIcons.ArrowBack,
                    resource("cd.navigate_up"),
                )
            },
        )
    }

    @Composable
    private fun RowScope.ActionButtons(
        viewModel: NibpRecordProfileViewModel,
        isDownloadable: State<Boolean>,
        isDownloadingRecordData: State<Boolean>,
        downloadProgress: State<Float>,
        isPersisted: State<Boolean>,
        confirmExamDeleteDialog: MutableState<Boolean>,
        hasChanges: State<Boolean>,
    ) {
        // The download controls appear only while the record is downloadable, and
        // AnimatedVisibility animates them in and out.
        AnimatedVisibility(
            readIsDownloadable(isDownloadable),
            content = {
                renderDownloadContent(
                    viewModel,
                    isDownloadingRecordData,
                    downloadProgress,
                    this,
                )
            },
        )

        // The persisted flag is the content key, so the area animates between its persisted and
        // not-persisted forms each time the flag flips.
        AnimatedContent(
            readIsPersisted(isPersisted),
            content = {
                renderPersistedContent(confirmExamDeleteDialog, this, it)
            },
        )

        // Saving is allowed for a record that was never persisted, even with no edits, and for a
        // persisted record only once it has unsaved changes; a persisted record with no changes
        // leaves the button disabled.
        IconButton(
            onClick = { viewModel.saveRecord() },
            content = {
                UpstreamIcons.Save(
                    painter = AppIcons.Save,
                    description = resource("cd.save_rosc_btn"),
                )
            },
            enabled = !readIsPersisted(isPersisted) || readHasChanges(hasChanges),
        )
    }

    /**
     * The confirmed action runs through deleteExamConfirmed, so the dialog state is passed along
     * with the view model; error-container colours mark the delete as destructive.
     */
    @Composable
    private fun DeleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        viewModel: NibpRecordProfileViewModel,
    ) {
        Button(
            onClick = { deleteExamConfirmed(viewModel, confirmExamDeleteDialog) },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
            content = {
                Text(resourceText("text_delete_exam"))
            },
        )
    }

    /**
     * The label reads as discard, but the click calls viewModel.saveRecord(), the same call the
     * save icon makes.
     */
    @Composable
    private fun ViewModelButton(viewModel: NibpRecordProfileViewModel) {
        Button(
            onClick = { viewModel.saveRecord() },
            content = {
                Text(resourceText("text_discard"))
            },
        )
    }
}
