package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContentScope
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
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.models.model.KnownSpecies

class EcgRecordProfileScreen(
    itemId: Uuid,
) : RecordProfileScreen {

    /**
     * Each record gets its own key, so screens for different records stay distinct in the
     * navigator, and two screens for the same record share one key.
     */
    override val key = itemId.toString()

    @Composable
    private fun AnimatedVisibilityScope.contentOpenAcquisitionTooltip(
        windows: State<Set<Window>?>,
        screen: EcgRecordProfileScreen,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            InpTooltipView(
                text = stringResource(Res.string.open_current_acquisition),
            ) {
                contentOpenAcquisitionTooltipContent(
                    windows = windows,
                    screen = screen,
                    windowManager = windowManager,
                    recordingLottieProgress = recordingLottieProgress,
                    recordingLottieData = recordingLottieData,
                )
            }
        }
    }

    @Composable
    private fun AnimatedVisibilityScope.contentStartAcquisitionButton(
        hasChanges: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        knownSpecies: State<KnownSpecies?>,
        viewModel: EcgRecordProfileViewModel,
        isInAcquisition: State<Boolean>,
        hasData: State<Boolean>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    ) {
        StartAcquisitionButton(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            isEnabled = !contentIsInAcquisition(isInAcquisition),
            isOutlined = contentHasData(hasData),
            onClick = remember(
                hasChanges,
                confirmSaveBeforeStartAcquisitionDialog,
                knownSpecies,
                viewModel
            ) {
                {
                    // With unsaved edits, the click only opens the save confirmation, and no
                    // acquisition starts from this click.
                    if (contentHasChanges(hasChanges)) {
                        setContentConfirmSaveBeforeStartAcquisitionDialog(
                            state = confirmSaveBeforeStartAcquisitionDialog,
                            value = true,
                        )
                    } else contentStartAcquisition(
                        viewModel = viewModel,
                        knownSpecies = knownSpecies,
                        selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                    )
                }
            }
        )
    }

    @Composable
    private fun AnimatedContentScope.contentAnalysisButtons(
        useColumn: Boolean,
        buttonStatus: ButtonStatus,
        hasChanges: State<Boolean>,
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
        knownSpecies: State<KnownSpecies?>,
        viewModel: EcgRecordProfileViewModel,
        requestReportValidation: State<ReportResponse.Access?>,
        isDownloadingRecordData: State<Int?>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        startAnalysis: Boolean,
    ) {
        // When analysis can't be started, nothing is emitted, not even an empty row or column.
        if (!startAnalysis) return

        RowOrColumn(
            useColumn,
            alignment = HorizontalOrVerticalAlignment.Center,
            arrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The scope is passed on so the buttons can use this AnimatedContentScope.
            contentAnalysisButtonsContent(
                buttonStatus = buttonStatus,
                hasChanges = hasChanges,
                idToConfirmSaveBeforeStartAnalysisDialog = idToConfirmSaveBeforeStartAnalysisDialog,
                knownSpecies = knownSpecies,
                viewModel = viewModel,
                requestReportValidation = requestReportValidation,
                isDownloadingRecordData = isDownloadingRecordData,
                selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                scope = this,
            )
        }
    }

    private fun contentSpeciesSelected(
        viewModel: EcgRecordProfileViewModel,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        species: KnownSpecies,
    ) {
        // Whatever the target, including null where nothing is started, the pending selection is
        // cleared below, so the species picker closes.
        when (val selectingFor = contentSelectingKnownSpecies(selectingKnownSpeciesFor)) {
            SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(species)
            is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(
                eventId = selectingFor.reportId,
                species = species,
            )
            null -> {}
        }
        setContentSelectingKnownSpecies(
            selectingKnownSpeciesFor = selectingKnownSpeciesFor,
            sksf = null,
        )
    }

    // MARK: Confirmation dialogs

    private fun contentDeleteExam(
        viewModel: EcgRecordProfileViewModel,
        confirmExamDeleteDialog: MutableState<Boolean>,
    ) {
        // The dialog is closed before the delete is issued, so it doesn't stay open over the
        // deletion.
        setContentConfirmExamDeleteDialog(
            state = confirmExamDeleteDialog,
            value = false,
        )
        viewModel.delete()
    }

    private fun contentDeleteLocalReport(
        viewModel: EcgRecordProfileViewModel,
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<Uuid?>,
    ) {
        setContentConfirmLocalReportDeleteDialog(
            state = confirmLocalReportDeleteDialog,
            value = false,
        )
        // If no report id is pending, the dialog is still closed but nothing is deleted. The
        // `return` leaves this function early.
        viewModel.deleteLocalReport(
            eventId = contentLocalReportIdToDelete(
                localReportIdToDelete = localReportIdToDelete,
            ) ?: return
        )
    }

    private fun contentCancelRemoteReport(
        viewModel: EcgRecordProfileViewModel,
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        reason: String,
    ) {
        // Precondition: a request id must be set. A null id throws here, before either the cancel
        // request or the reset runs.
        viewModel.cancelRemoteReportRequest(
            eventId = contentRemoteReportRequestIdToCancel(
                remoteReportRequestIdToCancel = remoteReportRequestIdToCancel,
            )!!,
            reason = reason,
        )
        // The id is cleared only after the request, because the request reads it first.
        setContentRemoteReportRequestIdToCancel(
            remoteReportRequestIdToCancel = remoteReportRequestIdToCancel,
            uuid = null,
        )
    }

    private fun contentDiscardChanges(
        navigator: Navigator,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        // The dialog flag is reset before leaving, so the dialog doesn't reappear if this screen
        // is shown again. Popping drops the unsaved edits.
        setContentConfirmDiscardChangesDialog(
            state = confirmDiscardChangesDialog,
            value = false,
        )
        navigator.pop()
    }
}
