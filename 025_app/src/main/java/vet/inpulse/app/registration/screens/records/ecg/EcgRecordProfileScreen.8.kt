package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.multiplatform.webview.web.WebViewNavigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.canceling_remote_report_request
import zalnenex.app.generated.resources.select_a_patient_to_request_report
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Instant
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportValidation
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Profile screen for a single ECG record, identified by key. It shows the record's details, its
 * local and remote reports, and the acquisition and analysis controls.
 */
class EcgRecordProfileScreen(
    override val key: String,
) : RecordProfileScreen {

    // Lays out the record details with their animated sections, the callbacks wired to the
    // view model, and the loading and cancelling overlays.
    @Composable
    private fun BoxWithConstraintsScope.ProfileContent(
        viewWidth: MutableState<Dp>,
        stringsRepository: StringsRepository,
        viewModel: EcgRecordProfileViewModel,
        uriHandler: UriHandler,
        navigator: Navigator,
        selectedPatient: State<PatientItem?>,
        selectedResponsible: State<*>,
        selectedRequester: State<*>,
        selectedEstablishment: State<*>,
        navigatorWebView: WebViewNavigator,
        windows: State<*>,
        windowManager: WindowManager,
        canOpenChat: Boolean,
        chatTitle: String,
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        hasChanges: State<Boolean>,
        idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
        settings: InpulseSettings,
        scope: CoroutineScope,
        recordString: String,
        refCode: State<String>,
        patientName: State<String>,
        selectedRecordStart: State<*>,
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<Uuid?>,
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
        knownSpecies: State<*>,
        isDownloadingRecordData: State<Boolean>,
        downloadsProgresses: State<Map<Uuid, Float>>,
        reportsPdfStates: State<*>,
        isInAcquisition: State<Boolean>,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
        recordStartDate: State<Instant>,
        responsibleName: State<String>,
        requesterName: State<String>,
        establishmentName: State<String>,
        comments: State<String>,
        drugs: State<String>,
        remoteReports: State<List<TelemedicineReportRequest>>,
        localReports: State<List<EcgReportItem>>,
        canStartAnalysis: State<Boolean>,
        requestReportValidation: State<RequestReportValidation>,
        syncError: State<String?>,
        hasUnreadMessages: State<Boolean>,
        pdfExportState: State<Map<Uuid, *>>,
        isSelectingPdfPath: MutableState<Boolean>,
        chatUrl: MutableState<*>,
        openWebView: MutableState<Boolean>,
        selectingKnownSpeciesFor: MutableState<*>,
        canAcquire: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        hasData: State<Boolean>,
        buttonStatus: ButtonStatus,
        loading: State<Boolean>,
        cancelingRemoteReportRequest: State<Boolean>,
    ) {
        // The width from the enclosing BoxWithConstraints is copied into viewWidth on every
        // composition, so the layout decision further down follows resizes of the window.
        viewWidth.value = maxWidth
        // Order matters here: the download, PDF and recording indicators sit above the details,
        // and the acquisition and analysis controls sit below them.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keyed on the downloading flag, so the progress section animates in and out only when
            // a download starts or stops, not on each progress update.
            AnimatedContent(isDownloadingRecordData.value) { isDownloading ->
                DownloadsProgress(downloadsProgresses, isDownloading)
            }
            // Keyed on the whole PDF state value, so any change to it replays the content
            // transition.
            AnimatedContent(reportsPdfStates.value) { pdfStates ->
                PdfExportIndicator(pdfStates)
            }
            // The recording indicator is shown only while an acquisition is running.
            AnimatedVisibility(isInAcquisition.value) {
                RecordingIndicator(windows, windowManager, recordingLottieProgress, recordingLottieData)
            }
            // weight(1f) gives the record view all height left over by the indicators above and
            // the panels below, so those stay visible while the view scrolls or shrinks.
            EcgRecordProfileView(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
                dataDate = stringsRepository.getDateAtTime(recordStartDate.value),
                dataRefCode = refCode.value,
                dataPatientName = patientName.value,
                dataResponsibleName = responsibleName.value,
                dataRequesterName = requesterName.value,
                dataEstablishmentName = establishmentName.value,
                dataRecordNotes = comments.value,
                dataRecordDrugs = drugs.value,
                remoteReports = remoteReports.value,
                localReports = localReports.value,
                isDownloadingRecordData = isDownloadingRecordData.value,
                downloadsProgress = downloadsProgresses.value,
                canStartAnalysis = canStartAnalysis.value,
                startAnalysisErrorMessage =
                    (canStartAnalysis.value && !requestReportValidation.value.isValid() && requestReportValidation.value.patientEmpty).let {
                        // The flag is true only when analysis could start, the report request
                        // fails validation, and the patient being empty is among the failures.
                        // Other validation failures produce no message here.
                        errorMessage(
                            it,
                            Res.string.select_a_patient_to_request_report
                        )
                    },
                syncError = syncError.value,
                hasUnreadMessages = hasUnreadMessages.value,
                pdfExportState = pdfExportState.value,
                isSelectingPdfPath = isSelectingPdfPath.value,
                onSelectPdfPath = viewModel::selectPdfPath,
                onSelectPatient = remember(navigator, viewModel, selectedPatient) {
                    {
                        // Passes the currently selected patient id, which is null when no patient
                        // is chosen, together with this record's id.
                        navigator.push(
                            PatientListScreen(
                                selectedPatient.value?.id,
                                record = viewModel.id
                            )
                        )
                    }
                },
                onClearPatient = remember(viewModel) {
                    { viewModel.changePatient(patient = null) }
                },
                onSelectResponsible = remember(
                    navigator,
                    selectedResponsible,
                    viewModel
                ) {
                    { selectResponsible(navigator, viewModel, selectedResponsible) }
                },
                onClearResponsible = remember(viewModel) {
                    { viewModel.changeResponsible(null) }
                },
                onSelectRequester = remember(
                    navigator,
                    selectedRequester,
                    viewModel
                ) {
                    { selectRequester(navigator, viewModel, selectedRequester) }
                },
                onClearRequester = remember(viewModel) {
                    { viewModel.changeRequestor(null) }
                },
                onSelectEstablishment = remember(
                    navigator,
                    selectedEstablishment,
                    viewModel
                ) {
                    { selectEstablishment(navigator, viewModel, selectedEstablishment) }
                },
                onClearEstablishment = remember(viewModel) {
                    { viewModel.changeEstablishment(null) }
                },
                onCommentsChange = viewModel::changeComments,
                onDrugsChange = viewModel::changeDrugs,
                onOpenRemoteReport = remember(
                    uriHandler,
                    navigatorWebView,
                    windows,
                    windowManager,
                    canOpenChat,
                    chatTitle
                ) {
                    { report: TelemedicineReportRequest.Reported ->
                        openRemoteReport(uriHandler, navigatorWebView, windowManager, canOpenChat, chatTitle, chatUrl, openWebView, windows, report)
                    }
                },
                onRemoteReportRequested = remember(
                    windows,
                    windowManager,
                    canOpenChat,
                    chatTitle
                ) {
                    { request: TelemedicineReportRequest.Requested ->
                        openRequestedReport(windowManager, canOpenChat, chatTitle, windows, request)
                    }
                },
                onOpenUrl = uriHandler::openUri,
                onCancelRemoteReportRequest = remember(remoteReportRequestIdToCancel) {
                    { request: TelemedicineReportRequest.Requested -> remoteReportRequestIdToCancel.value = request.id }
                },
                onExportPdf = remember(
                    hasChanges,
                    idToConfirmSaveBeforeExportPdfDialog,
                    viewModel,
                    settings,
                    scope,
                    recordString,
                    refCode,
                    patientName,
                    selectedRecordStart
                ) {
                    { id: Uuid ->
                        exportPdf(hasChanges, idToConfirmSaveBeforeExportPdfDialog, viewModel, settings, scope, recordString, refCode, patientName, selectedRecordStart, isSelectingPdfPath, id)
                    }
                },
                onDeleteLocalReport = remember(
                    confirmLocalReportDeleteDialog,
                    localReportIdToDelete
                ) {
                    { report: EcgReportItem ->
                        confirmLocalReportDeleteDialog.value = true
                        // The dialog flag and the report id are set in the same callback, so the
                        // confirmation dialog always has the id of the report it was opened for.
                        localReportIdToDelete.value = report.id
                    }
                },
                onStartAnalysis = remember(
                    hasChanges,
                    idToConfirmSaveBeforeStartAnalysisDialog,
                    knownSpecies,
                    viewModel
                ) {
                    { report: EcgReportItem ->
                        startAnalysis(hasChanges, idToConfirmSaveBeforeStartAnalysisDialog, viewModel, knownSpecies, selectingKnownSpeciesFor, report)
                    }
                }
            )
            // The start-acquisition panel is shown only while canAcquire is true.
            AnimatedVisibility(canAcquire.value) {
                StartAcquisitionPanel(
                    hasChanges,
                    confirmSaveBeforeStartAcquisitionDialog,
                    knownSpecies,
                    viewModel,
                    isInAcquisition,
                    hasData,
                    selectingKnownSpeciesFor
                )
            }
            // Below 460 dp the analysis buttons are told to use a column. For example, 459 dp
            // gives true and 460 dp gives false.
            val useColumn = viewWidth.value < 460.dp
            AnimatedContent(
                canStartAnalysis.value,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { canStart ->
                StartAnalysisButtons(useColumn, buttonStatus, hasChanges, idToConfirmSaveBeforeStartAnalysisDialog, knownSpecies, viewModel, requestReportValidation, isDownloadingRecordData, selectingKnownSpeciesFor, canStart)
            }
        }
        // This spinner is placed after the Column in the same constraints scope, so it is drawn
        // over the record details while loading is true.
        if (loading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // This overlay is drawn after the spinner, so if loading and cancelling are both true, the
        // cancelling message sits on top.
        if (cancelingRemoteReportRequest.value) {
            SimpleLoadingView(
                modifier = Modifier.fillMaxSize(),
                text = stringResource(Res.string.canceling_remote_report_request)
            )
        }
    }
}
