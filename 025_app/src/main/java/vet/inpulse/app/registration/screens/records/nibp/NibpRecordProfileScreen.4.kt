package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_current_acquisition
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.core.component.KoinComponent
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.record_data.BloodPressureResult

class NibpRecordProfileScreen(
    private val key: String,
) : RecordProfileScreen, KoinComponent {
    /**
     * The tooltip row is centred horizontally. It places the acquisition tooltip content, which
     * receives the open window list and the recording animation state, beneath a localized "open
     * current acquisition" hint.
     */
    @Composable
    @Suppress("LongParameterList")
    private fun AnimatedVisibilityScope.acquisitionTooltipRow(
        windows: State<List<WindowRef>>,
        screen: NibpRecordProfileScreen,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InpTooltipView(
                content = {
                    acquisitionTooltipContent(
                        windows = windows,
                        screen = screen,
                        windowManager = windowManager,
                        recordingLottieProgress = recordingLottieProgress,
                        recordingLottieData = recordingLottieData,
                    )
                },
                tooltip = stringResource(Res.string.open_current_acquisition),
            )
        }
    }

    /**
     * This renders the full-width start button. Its click handler decides between asking to save
     * pending edits and starting straight away.
     */
    @Composable
    private fun AnimatedVisibilityScope.startAcquisitionContent(
        hasChanges: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        knownSpecies: State<KnownSpecies>,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        viewModel: NibpRecordProfileViewModel,
        isInAcquisition: State<Boolean>,
        hasData: State<Boolean>,
    ) {
        StartAcquisitionButton(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            enabled = !readIsInAcquisition(isInAcquisition),
            visible = readHasData(hasData),
            onClick = remember(
                hasChanges,
                confirmSaveBeforeStartAcquisitionDialog,
                knownSpecies,
                openSelectKnownSpeciesDialog,
                viewModel,
            ) {
                {
                    // Unsaved edits must be confirmed before a new acquisition starts
                    if (readHasChanges(hasChanges)) {
                        // This only opens the confirmation dialog; no acquisition starts on this
                        // path until that dialog is resolved.
                        setConfirmSaveBeforeStartAcquisitionDialog(confirmSaveBeforeStartAcquisitionDialog, true)
                    } else {
                        // This is reached only when there are no unsaved edits. The species state
                        // and its dialog flag are passed along because starting can depend on
                        // which species is known.
                        startAcquisition(
                            viewModel = viewModel,
                            knownSpecies = knownSpecies,
                            openSelectKnownSpeciesDialog = openSelectKnownSpeciesDialog,
                        )
                    }
                }
            },
        )
    }

    private fun deleteExam(
        viewModel: NibpRecordProfileViewModel,
        confirmExamDeleteDialog: MutableState<Boolean>,
    ) {
        // The confirmation flag is cleared before the delete is requested, so the dialog is closed
        // however the view model then reacts.
        setConfirmExamDeleteDialog(confirmExamDeleteDialog, false)
        viewModel.delete()
    }

    private fun selectSpecies(
        viewModel: NibpRecordProfileViewModel,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        species: KnownSpecies,
    ) {
        // The acquisition starts with the species the user just picked, rather than the one held
        // in state. The picker is then closed.
        viewModel.startAcquisition(species)
        setOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog, false)
    }

    private fun discardChanges(
        navigator: Navigator,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        // The dialog flag is reset before the screen is popped, so the discard dialog is no longer
        // set if this state is shown again.
        setConfirmDiscardChangesDialog(confirmDiscardChangesDialog, false)
        navigator.pop()
    }

    /**
     * Each reader returns the holder's value at the moment of the call. Inside a composable that
     * read subscribes the caller to recomposition. Inside a click lambda it simply yields the
     * value current at the click.
     */
    private fun readWindows(windows: State<List<WindowRef>>): List<WindowRef> = windows.value

    private fun readRefCode(refCode: State<String>): String = refCode.value

    private fun readDrugsInCourse(drugsInCourse: State<String>): String = drugsInCourse.value

    private fun readComments(comments: State<String>): String = comments.value

    private fun readConclusion(conclusion: State<String>): String = conclusion.value

    private fun readPatientName(patientName: State<String>): String = patientName.value

    private fun readEstablishmentName(establishmentName: State<String>): String = establishmentName.value

    private fun readResponsibleName(responsibleName: State<String>): String = responsibleName.value

    private fun readSelectedPatient(selectedPatient: State<PatientItem?>): PatientItem? = selectedPatient.value

    private fun readSelectedEstablishment(selectedEstablishment: State<Establishment?>): Establishment? =
        selectedEstablishment.value

    private fun readSelectedResponsible(selectedResponsible: State<Veterinarian?>): Veterinarian? =
        selectedResponsible.value

    private fun readSelectedRecordStart(selectedRecordStart: State<Long?>): Long? = selectedRecordStart.value

    private fun readNibpSystolicResult(nibpSystolicResult: State<BloodPressureResult>): BloodPressureResult =
        nibpSystolicResult.value

    private fun readNibpMeanResult(nibpMeanResult: State<BloodPressureResult>): BloodPressureResult =
        nibpMeanResult.value

    private fun readNibpDiastolicResult(nibpDiastolicResult: State<BloodPressureResult>): BloodPressureResult =
        nibpDiastolicResult.value

    private fun readNibpMeasurements(
        nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
    ): Map<Uuid, NibpMeasurementChartData> = nibpMeasurements.value

    private fun readCurrentNibpChartMode(currentNibpChartMode: State<NibpChartMode>): NibpChartMode =
        currentNibpChartMode.value

    private fun readLoading(loading: State<Boolean>): Boolean = loading.value

    private fun readDownloadProgress(downloadProgress: State<SyncDownloadProgress>): SyncDownloadProgress =
        downloadProgress.value

    private fun readIsDownloadable(isDownloadable: State<Boolean>): Boolean = isDownloadable.value

    private fun readCanAcquire(canAcquire: State<Boolean>): Boolean = canAcquire.value

    private fun readHasData(hasData: State<Boolean>): Boolean = hasData.value

    private fun readSyncError(syncError: State<String?>): String? = syncError.value

    private fun readIsInAcquisition(isInAcquisition: State<Boolean>): Boolean = isInAcquisition.value

    private fun readIsPersisted(isPersisted: State<Boolean>): Boolean = isPersisted.value

    private fun readHasChanges(hasChanges: State<Boolean>): Boolean = hasChanges.value

}
