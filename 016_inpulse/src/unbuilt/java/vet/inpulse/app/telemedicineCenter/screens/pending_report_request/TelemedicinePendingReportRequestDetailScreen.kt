/*
 * Shows one pending telemedicine report request, chosen by its Uuid, and lets the user lock or
 * unlock it, cancel it, export its ECG report as PDF, or open a dialog to send a report. Content
 * gets a view model from Koin, built with the request id, and collects its state flows into
 * Compose state. It passes that state to TelemedicineReportRequestDetailView and sends user
 * actions back either as direct view model calls or by setting local flags that show the unlock
 * and cancel dialogs. A LaunchedEffect runs observeReportRequest with the same view model, the
 * snackbar sender, the analysis event bus, this screen and the send-report dialog controller.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.pending_telemedicine_report
import zalnenex.app.generated.resources.start_analysis

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.CancelExamDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.UnlockExamDialogView
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * The request id goes to the view model through parametersOf and to the SendReportScreen shown in
 * the send-report dialog, so both work on the same request.
 */
class TelemedicinePendingReportRequestDetailScreen(
    internal val openReportRequestId: Uuid
) : Screen {


    /**
     * Runs again whenever a collected flow emits, so the dialog sizing, the download flag and the
     * top bar settings are worked out again on each pass.
     */
    @Composable
    override fun Content() {
        // parametersOf hands openReportRequestId to the Koin definition that builds the view
        // model, so the view model is tied to this one request.
        val viewModel = koinInject<TelemedicinePendingReportRequestDetailViewModel> {
            parametersOf(openReportRequestId)
        }
        // Used only when exporting a PDF, where it is passed on to perPlatformExportPdf.
        val settings = koinInject<InpulseSettings>()
        val coroutineScope = rememberCoroutineScope()
        // Set to true and false through the startSelecting and stopSelecting callbacks given to
        // perPlatformExportPdf.
        var isSelectingPdfPath by   remember { mutableStateOf(false) }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender: AppSnackbarSender = localSnackbarSender.current
        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val organizationName by viewModel.organizationName.collectAsState()
        val examDateTime by viewModel.examDateTime.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val isLockOrUnlockInProgress by viewModel.isLockOrUnlockInProgress.collectAsState()
        val isCancelInProgress by viewModel.isCancelInProgress.collectAsState()
        val isSendingReportInProgress by viewModel.isSendingReportInProgress.collectAsState()
        val isExportingPdfInProgress by viewModel.isExportingPdfInProgress.collectAsState()
        val requestDate by viewModel.requestDate.collectAsState()
        val isUrgent by viewModel.isUrgent.collectAsState()
        val incloudDto by viewModel.reportRequestDTO.collectAsState()
        val hasLocalAnalysis by viewModel.hasLocalAnalysis.collectAsState()
        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()
        val pdfState by viewModel.ecgReportPdfState.collectAsState()
        var showCancelExamDialog by remember { mutableStateOf(false) }
        var showUnlockExamDialog by remember { mutableStateOf(false) }
        val sendReportDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = localWindowSizeClass.currentOrThrow

        // Height fraction for the send-report dialog, used only when the window is not Compact. An
        // Android device in landscape gets the full height (1.0). Every other case, including
        // Android in portrait and other platforms, gets 0.4 of the height.
        val sendReportDialogHeight = if (NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE) {
            1.0f
        } else {
            0.4f
        }

        // For example, a Compact-width phone shows the dialog full screen. A Medium or Expanded
        // window shows it 600 dp wide with the height fraction above, so an Android tablet in
        // landscape gets full height at 600 dp.
        val sendReportDialogModifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
            Modifier.fillMaxSize()
        } else {
            Modifier.fillMaxHeight(sendReportDialogHeight).width(600.dp)
        }
        val reportDetailsInfo by viewModel.reportDetailsInfo.collectAsState()
        // True while either download is Preparing or Downloading. For example, if record data is
        // Downloading and analysis is finished, the result is still true. The remember keys make
        // it recompute when either progress value changes. It collapses the FAB and drives its
        // icon animation.
        val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
            derivedStateOf {
                recordDataDownloadProgress is SyncDownloadProgress.Downloading ||
                        recordDataDownloadProgress is SyncDownloadProgress.Preparing ||
                        analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                        analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }
        // Not used directly here; it is passed into observeReportRequest.
        val analysisEventBus: EcgAnalysisEventBus = koinInject()

        // Keyed on the view model, so the observation starts once for that instance and is
        // cancelled when Content leaves composition.
        LaunchedEffect(viewModel) {
            observeReportRequest(viewModel, snackbarSender, analysisEventBus, this@TelemedicinePendingReportRequestDetailScreen, sendReportDialogController)
        }

        // Read here because stringResource is composable and cannot be called inside the
        // non-composable export callback below.
        val recordString = stringResource( Res.string.ecg_record)

        // Sets the shared top bar's title and back button; the back button pops this screen off
        // the navigator.
        localTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.pending_telemedicine_report),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    backIconContent()
                }
            }
        )

        Scaffold(
            floatingActionButton = {
                ExtendedFAB(
                    extendedFabClickAction(viewModel),
                expanded = !isDownloading) {
                    // Animates the icon content whenever isDownloading flips between true and
                    // false.
                    AnimatedContent(isDownloading) {
                        fabLabelIcon()
                    }
                    
                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = stringResource(Res.string.start_analysis),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        ) { paddingValues ->
            val reportRequestDetailModifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
            // This screen always passes isUnlockedForMe as false and remotePosition as null. The
            // export callback returns without exporting when the DTO is null or its ecgRecordInfo
            // is not EcgRecordInfoDTO.V1, because a refCode is required. The lock action behaves
            // differently by state: if the request is already locked for this user, it opens the
            // unlock dialog to ask for a reason; otherwise it locks right away through the view
            // model.
            TelemedicineReportRequestDetailView(
                modifier = reportRequestDetailModifier,
                isLockedForMe = isLockedForMe,
                isUnlockedForMe = false,
                requestDate = requestDate,
                isUrgent = isUrgent,
                isLockInProgress = isLockOrUnlockInProgress,
                isCancelInProgress = isCancelInProgress,
                organizationName = organizationName,
                reportDetailsInfo= reportDetailsInfo,
                isSendingReportInProgress = isSendingReportInProgress,
                isExportingPdfInProgress = isExportingPdfInProgress,
                remotePosition = null,
                hasLocalAnalysis = hasLocalAnalysis,
                recordDataDownloadProgress = recordDataDownloadProgress,
                analysisDownloadProgress = analysisDownloadProgress,
                pdf = pdfState,
                onRequestToExportEcgReportAsPdf = {
                    perPlatformExportPdf(
                        settings = settings,
                        coroutineScope = coroutineScope,
                        etcPdfPathSelectionTitle = recordString,
                        refCode = (incloudDto?.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.refCode
                            ?: return@TelemedicineReportRequestDetailView,
                        patientName = patientName,
                        examDateTime = examDateTime,
                        startSelecting = { isSelectingPdfPath = true },
                        stopSelecting = { isSelectingPdfPath = false },
                        exportAction = reportExportHandler(viewModel)
                    )
                },
                onRequestToSendReport = {
                    sendReportDialogController.open()
                },
                onLockRequest = {
                    if (isLockedForMe) {
                        // show unlock exam dialog
                        showUnlockExamDialog = true
                    } else {
                        // lock exam
                        viewModel.lockRemoteReport()
                    }
                },
                onCancelRequest = {
                    showCancelExamDialog = true
                }
            )
        }
        // Submitting calls unlockRemoteReport with the entered reason and then hides the dialog,
        // while dismissing only hides it. The required minimum reason length comes from the view
        // model.
        if (showUnlockExamDialog) {
            UnlockExamDialogView(
                minimumLength = viewModel.unlockReasonMinimumLength,
                onDismiss = {
                    showUnlockExamDialog = false

                },
                onUnlockRequest = {
                    viewModel.unlockRemoteReport(unlockReason = it)
                    showUnlockExamDialog = false
                }
            )
        }
        // Submitting passes both the chosen original reason and the comment to cancelRemoteReport
        // and then closes the dialog, while dismissing only closes it. The comment's minimum
        // length comes from the view model.
        if (showCancelExamDialog) {
            CancelExamDialogView(
                minimumLength = viewModel.cancelCommentMinimumLength,
                onCancelRequest = { originalReason, comment ->
                    viewModel.cancelRemoteReport(originalReason, comment)
                    showCancelExamDialog = false
                },
                onDismissRequest = {
                    showCancelExamDialog = false
                },
            )
        }
        // Shows SendReportScreen for the same request when sendReportDialogController is opened by
        // onRequestToSendReport. Setting usePlatformDefaultWidth to false lets the sizes from
        // sendReportDialogModifier apply instead of the platform's default dialog width.
        ScreenDialogWithController(
            sendReportDialogController,
            SendReportScreen(openReportRequestId),
            sendReportDialogModifier,
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
    }
}
