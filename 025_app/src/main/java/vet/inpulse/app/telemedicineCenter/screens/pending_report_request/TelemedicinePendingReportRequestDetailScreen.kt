/*
 * Shows one pending telemedicine report request, chosen by its id, and lets the user lock, unlock,
 * cancel, export, send, chat about and analyse it. The screen gets a view model for that id from
 * Koin and collects its state flows. It then renders a retry banner, a detail view and a
 * start-analysis button from that state. Each user action goes either to the view model or to a
 * dialog flag or controller held in this screen. While the screen is composed, one effect shows
 * the view model's notifications as snackbars and listens on the analysis event bus for a
 * send-report message. The top-level suspend functions turn notification and API error types into
 * localized text, joining a base message and a cause as "base: cause".
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.window.DialogController
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_download_failed_dialog_title
import zalnenex.app.generated.resources.analytics_00000003
import zalnenex.app.generated.resources.back
import zalnenex.app.generated.resources.chevron_left_00000000
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.incloud_sync_00000003
import zalnenex.app.generated.resources.open_local_analysis
import zalnenex.app.generated.resources.pending_telemedicine_report
import zalnenex.app.generated.resources.start_analysis
import zalnenex.app.generated.resources.try_again
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.viewModels.AnalysisOpenFailureDialog
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.CancelExamDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.UnlockExamDialogView
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.analysis_retry_in_seconds
import zalnenex.app.generated.resources.connection_unstable_try_again
import zalnenex.app.generated.resources.exam_already_blocked_for_another_user
import zalnenex.app.generated.resources.exam_data_not_available_on_server
import zalnenex.app.generated.resources.exam_not_found
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_cancel_open_report
import zalnenex.app.generated.resources.failed_to_download_analysis
import zalnenex.app.generated.resources.failed_to_download_record_data
import zalnenex.app.generated.resources.failed_to_download_report_no_data
import zalnenex.app.generated.resources.failed_to_load_report_json
import zalnenex.app.generated.resources.failed_to_lock_open_report
import zalnenex.app.generated.resources.failed_to_lock_report
import zalnenex.app.generated.resources.failed_to_send_report
import zalnenex.app.generated.resources.failed_to_start_analysis
import zalnenex.app.generated.resources.failed_to_toggle_favorite
import zalnenex.app.generated.resources.failed_to_unlock_open_report
import zalnenex.app.generated.resources.failed_to_upload_analysis
import zalnenex.app.generated.resources.failed_to_upload_pdf
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.opening_local_analysis_offline
import zalnenex.app.generated.resources.report_locked_by_other_user
import zalnenex.app.generated.resources.report_request_not_found
import zalnenex.app.generated.resources.send_report_no_connection
import zalnenex.app.generated.resources.server_access_error
import zalnenex.app.generated.resources.start_analysis_no_connection
import zalnenex.app.generated.resources.starting_analysis
import zalnenex.app.generated.resources.unknown_error
import zalnenex.app.generated.resources.user_not_logged_in
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError

/**
 * Screen keyed by a report request id. The same id is passed to the view model through
 * parametersOf, to SendReportScreen, and to the analysis event bus observer, so all three work on
 * the same request.
 */
class TelemedicinePendingReportRequestDetailScreen(
    val openReportRequestId: Uuid
) : Screen {

    /**
     * Recomposes whenever any collected flow changes. Every value passed to the detail view is a
     * snapshot of view model state, and the screen keeps only its dialog flags itself.
     */
    @Composable
    override fun Content() {
        // The view model is resolved with the request id as its creation parameter, so its flows
        // describe only this request.
        val viewModel: TelemedicinePendingReportRequestDetailViewModel = koinInject()
        { parametersOf(openReportRequestId) }

        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        // Set to true and back to false by the two callbacks handed to perPlatformExportPdf around
        // the platform's path selection.
        var isSelectingPdfPath by remember { mutableStateOf(false) }

        val navigator = LocalNavigator.currentOrThrow
        val uriHandler = LocalUriHandler.current
        val windowManager = LocalWindowManager.current
        // The window list is collected so the chat action can find a chat window already open for
        // this request and raise it instead of opening a second one.
        val windows by windowManager.windows.collectAsState()

        val snackbarSender = LocalSnackbarSender.current

        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val isCanceled by viewModel.isCanceled.collectAsState()
        val cancelReason by viewModel.cancelReason.collectAsState()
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
        val hasAnalysis by viewModel.hasLocalAnalysis.collectAsState()
        val canExportPdf by viewModel.canExportPdf.collectAsState()
        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()
        val pdfState by viewModel.ecgReportPdfState.collectAsState()
        val analysisRetryState by viewModel.analysisRetryState.collectAsState()
        val analysisOpenFailureDialog by viewModel.analysisOpenFailureDialog.collectAsState()

        // These dialog flags live in composition with remember. They start false each time the
        // screen's content is created, and only the buttons and dialog callbacks below change
        // them.
        var showCancelExamDialog by remember { mutableStateOf(false) }
        var showUnlockExamDialog by remember { mutableStateOf(false) }
        // The send-report dialog uses a controller rather than a flag because the event observer
        // must close it from outside composition when the bus delivers the report message.
        val sendReportDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = LocalWindowSizeClass.currentOrThrow
        // Full height only on Android in landscape, where a 40% dialog would be too short. For
        // example, an Android tablet in portrait gets 0.4, and any desktop window also gets 0.4.
        val dialogHeightFraction = if (NativePlatform.current == KotlinPlatform.Android &&
            screenOrientation.value == ScreenOrientation.LANDSCAPE
        )
            1f
        else
            0.4f
        // Compact widths get a full-screen dialog. Wider windows get a 600 dp wide dialog at the
        // height fraction above, for example 600 dp by 40% of the height on a tablet in portrait.
        val defaultDialogModifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact)
            Modifier.fillMaxSize()
        else
            Modifier
                .fillMaxHeight(dialogHeightFraction)
                .width(600.dp)

        val reportDetailsInfo by viewModel.reportDetailsInfo.collectAsState()
        // Keyed on both progress values so the derived state is rebuilt when either changes. It is
        // true while the record data or the analysis is in Preparing or Downloading, and false for
        // every other progress state.
        val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
            derivedStateOf {
                recordDataDownloadProgress is SyncDownloadProgress.Downloading
                        || recordDataDownloadProgress is SyncDownloadProgress.Preparing
                        || analysisDownloadProgress is SyncDownloadProgress.Downloading
                        || analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }

        val analysisEventBus: EcgAnalysisEventBus = koinInject()
        // Keyed on the view model, so the observer restarts only if a different view model
        // instance is injected. Leaving composition cancels the effect, which stops both the
        // snackbar collection and the bus observation.
        LaunchedEffect(viewModel) {
            observeAnalysisEvents(
                viewModel = viewModel,
                snackbarSender = snackbarSender,
                analysisEventBus = analysisEventBus,
                currentScreen = this@TelemedicinePendingReportRequestDetailScreen,
                dialogController = sendReportDialogController,
            )
        }

        // Resolved here because stringResource can only be called in composition, while the export
        // callback that needs it runs later from a click.
        val recordString = stringResource(Res.string.ecg_record)
        // The shared top bar is reconfigured on each composition. Its back icon pops this screen
        // from the navigator.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.pending_telemedicine_report),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(
                        painter = painterResource(Res.drawable.chevron_left_00000000),
                        contentDescription = stringResource(Res.string.back)
                    )
                }
            }
        )

        // Any non-Idle retry state counts as opening. This disables the button while a start is in
        // progress or waiting to retry, so a second startAnalysis cannot be launched on top of the
        // first.
        val isAnalysisOpening = analysisRetryState !is AnalysisRetryState.Idle
        Scaffold(
            floatingActionButton = {
                ExtendedFAB(
                    onClick = viewModel::startAnalysis,
                    enabled = !isAnalysisOpening
                ) {
                    AnimatedContent(targetState = isAnalysisOpening) {
                        Icon(
                            painter = painterResource(Res.drawable.analytics_00000003),
                            contentDescription = null
                        )
                    }
                    Text(
                        text = stringResource(Res.string.start_analysis),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            contentWindowInsets = WindowInsets(0),
        ) { paddingValues ->

            Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // The fixed 40 dp box keeps its height whether or not the banner is visible, so
                // the detail view below does not jump when a retry starts or ends.
                Box(modifier = Modifier.fillMaxWidth().height(40.dp)) {
                    AnalysisRetryBanner(
                        state = analysisRetryState,
                        onCancel = viewModel::cancelStartAnalysis,
                    )
                }
                // The reference code for export is read only from V1 record info; other record
                // versions pass null. Locking runs at once, but unlocking first asks for a reason
                // in a dialog. Chat is offered only while the request is locked for this user and
                // its DTO has loaded; otherwise the view receives null for that action.
                TelemedicineReportRequestDetailView(
                    Modifier.fillMaxSize(),
                    isLockedForMe = isLockedForMe,
                    isCanceled = isCanceled,
                    isUrgent = isUrgent,
                    isLockOrUnlockInProgress = isLockOrUnlockInProgress,
                    isCancelInProgress = isCancelInProgress,
                    isSendingReportInProgress = isSendingReportInProgress,
                    isExportingPdfInProgress = isExportingPdfInProgress,
                    cancelReason = cancelReason,
                    organizationName = organizationName,
                    reportDetailsInfos = reportDetailsInfo,
                    requestDate = requestDate,
                    hasAnalysis = hasAnalysis,
                    canExportPdf = canExportPdf,
                    recordDataDownloadProgress = recordDataDownloadProgress,
                    analysisDownloadProgress = analysisDownloadProgress,
                    pdfState = pdfState,
                    onOpenReportPdfRequest = {
                        perPlatformExportPdf(
                            settings,
                            scope,
                            recordString,
                            (incloudDto?.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.refCode,
                            patientName,
                            examDateTime,
                            { isSelectingPdfPath = true },
                            { isSelectingPdfPath = false },
                            viewModel::exportPdf
                        )
                    },
                    onSendReportRequest = { sendReportDialogController.open() },
                    onToggleLockReportRequest = {
                        if (isLockedForMe) showUnlockExamDialog = true
                        else viewModel.lockRemoteReport()
                    },
                    onCancelReportRequest = { showCancelExamDialog = true },
                    onOpenChatRequest = if (isLockedForMe) incloudDto?.let { dto ->
                        {
                            // A null or blank chat room URL means the in-app chat window is used.
                            // Any other value is opened as an external link.
                            val chatRoomUrl = dto.chatRoomUrl
                            // Without an external chat room, use the in-app chat window for this request
                            if (chatRoomUrl.isNullOrBlank()) {
                                // The channel id is built from the request's DTO id. Because the
                                // same string is matched against open windows, each request maps
                                // to at most one chat window launched from here.
                                val channelId = "messaging:${dto.id}"
                                // The search matches on both the screen type and the channel id,
                                // so chat windows for other requests are never reused.
                                val existingChatWindow = windows.firstOrNull { window ->
                                    val screen = window.screen
                                    screen is ChatConversationScreen && screen.channelId == channelId
                                }
                                if (existingChatWindow != null) {
                                    windowManager.bringToFront(existingChatWindow.id)
                                } else {
                                    // Safe cast here, as in the export action: a non-V1 record
                                    // opens the chat with a null record id rather than failing.
                                    val ecgRecordInfo = dto.ecgRecordInfo as? EcgRecordInfoDTO.V1
                                    // Opens a new 1024 by 1024 dp window whose title includes the
                                    // patient name. The last constructor argument is true exactly
                                    // when the DTO has a reportUrl.
                                    windowManager.launchWindow(
                                        screen = ChatConversationScreen(
                                            channelId,
                                            ecgRecordInfo?.id,
                                            dto.reportUrl != null
                                        ),
                                        initialSize = DpSize(1024.dp, 1024.dp),
                                        title = "Chat - $patientName"
                                    )
                                }
                            } else {
                                // The external chat room is opened through the platform URI
                                // handler rather than inside the app.
                                uriHandler.openUri(chatRoomUrl)
                            }
                        }
                    } else null,
                )
            }
        }

        // The dialog's onUnlockRequest hands the reason to the view model and closes the dialog at
        // once. Success or failure is not waited for here; it reaches the user through the lock
        // state and the notification snackbars.
        if (showUnlockExamDialog) {
            val unlockReasonMinimumLength = viewModel.unlockReasonMinimumLength
            UnlockExamDialogView(
                reasonMinimumLength = unlockReasonMinimumLength,
                onDismissRequest = { showUnlockExamDialog = false },
                onUnlockRequest = {
                    viewModel.unlockRemoteReport(it)
                    showUnlockExamDialog = false
                }
            )
        }

        // Works like the unlock dialog. The minimum comment length comes from the view model, and
        // the dialog is hidden right after the reason and comment are passed to
        // cancelRemoteReport.
        if (showCancelExamDialog) {
            val cancelCommentMinimumLength = viewModel.cancelCommentMinimumLength
            CancelExamDialogView(
                commentMinimumLength = cancelCommentMinimumLength,
                onCancelRequest = { reason: TelemedicineReportRequestCancelReason, comment: String ->
                    viewModel.cancelRemoteReport(reason, comment)
                    showCancelExamDialog = false
                },
                onDismissRequest = { showCancelExamDialog = false }
            )
        }

        // Hosts SendReportScreen for the same request id. The send action in the detail view opens
        // it, and observeAnalysisEvents closes it when the bus delivers the report message.
        ScreenDialogWithController(
            controller = sendReportDialogController,
            screen = SendReportScreen(openReportRequestId),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )

        (analysisOpenFailureDialog as? AnalysisOpenFailureDialog.Shown)
            ?.let { dialog ->
                val title = stringResource(Res.string.analysis_download_failed_dialog_title)
                // Shown only while the view model holds a Shown failure state. Both the close
                // button and dismissing the dialog call dismissAnalysisFailureDialog, and Try
                // again calls retryStartAnalysis.
                ConfirmDialog(
                    title = title,
                    onDismissRequest = viewModel::dismissAnalysisFailureDialog,
                    supportContent = {},
                    discardChangesButton = {
                        Button(onClick = viewModel::retryStartAnalysis) {
                            Icon(
                                painter = painterResource(Res.drawable.incloud_sync_00000003),
                                contentDescription = null
                            )
                            Text(
                                modifier = Modifier.padding(start = 8.dp),
                                text = stringResource(Res.string.try_again),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    },
                    confirmButton = {
                        if (dialog.hasLocalCache) {
                            // Offered only when the failed analysis has a local cached copy, so
                            // the user can open it without a working download.
                            TextButton(onClick = viewModel::openLocalCachedAnalysis) {
                                Text(
                                    text = stringResource(Res.string.open_local_analysis),
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    },
                    cancelButton = {
                        TextButton(onClick = viewModel::dismissAnalysisFailureDialog) {
                            Text(text = stringResource(Res.string.close))
                        }
                    }
                )
            }
    }
}

/**
 * Shows the view model's notifications as snackbars and, while observing, answers the send-report
 * dialog: its message is sent as the report and the dialog is closed.
 */
private suspend fun observeAnalysisEvents(
    viewModel: TelemedicinePendingReportRequestDetailViewModel,
    snackbarSender: AppSnackbarSender,
    analysisEventBus: EcgAnalysisEventBus,
    currentScreen: TelemedicinePendingReportRequestDetailScreen,
    dialogController: DialogController,
) = coroutineScope {
    // The notification collector runs as a child of coroutineScope, concurrently with the bus
    // observation below. Cancelling the caller's effect cancels both, and coroutineScope does not
    // return while the child is still running.
    launch { CollectNotificationsAction(viewModel, snackbarSender)() }
    // Only SendReportMessage events are acted on; every other event type passed to this callback
    // is ignored.
    analysisEventBus.observeEvents(currentScreen.openReportRequestId) { event ->
        if (event is EcgAnalysisAppEvent.SendReportMessage) {
            // The dialog is closed before the message is handed to sendReport, so it is already
            // gone while sending runs and the detail view shows the send progress instead.
            dialogController.close()
            viewModel.sendReport(event.message)
        }
    }
}

/**
 * Suspends because the resource getString used here is a suspend function. The when is used as the
 * return value, so every notification subtype must have a branch. Some branches join a base text
 * and a cause text, for example FailedToCancelReportRequest with ApiError.Forbidden gives the
 * cancel failure text, then ": ", then the forbidden-action text.
 */
suspend fun BaseTelemedicineRemoteReportNotification.getMessage(): String {
    return when (this) {
        is BaseTelemedicineRemoteReportNotification.FailedToLockReportRequest -> {
            // Lock and unlock failures are delegated so that a LockedForOtherUser endpoint error
            // gets its own text instead of the common cause text.
            getFailedToLockMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToUnlockReportRequest -> {
            getFailedToUnlockMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToCancelReportRequest -> {
            getString(Res.string.failed_to_cancel_open_report) + ": " + getCommonCauseMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToBuildPdf -> when (result) {
            is BuildPdfResult.Failed.FailedToBuildPdf -> getString(Res.string.failed_to_build_pdf)
            BuildPdfResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            BuildPdfResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
            BuildPdfResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
        }
        is BaseTelemedicineRemoteReportNotification.FailedToStartAnalysis -> when (result) {
            StartAnalysisResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            StartAnalysisResult.Failed.UserNotLoggedIn -> getString(Res.string.user_not_logged_in)
            StartAnalysisResult.Failed.NoConnection -> getString(Res.string.start_analysis_no_connection)
            StartAnalysisResult.Failed.FailedToLockReport -> getString(Res.string.failed_to_lock_report)
            StartAnalysisResult.Failed.LockedByOtherUser -> getString(Res.string.report_locked_by_other_user)
            StartAnalysisResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
            StartAnalysisResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
            StartAnalysisResult.Failed.FailedToStartAnalysis -> getString(Res.string.failed_to_start_analysis)
        }
        is BaseTelemedicineRemoteReportNotification.FailedToSendReport -> when (result) {
            SendReportResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            SendReportResult.Failed.NoConnection -> getString(Res.string.send_report_no_connection)
            is SendReportResult.Failed.FailedToBuildPdf -> when (result.result) {
                is BuildPdfResult.Failed.FailedToBuildPdf -> getString(Res.string.failed_to_build_pdf)
                BuildPdfResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
                BuildPdfResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
                BuildPdfResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
                is BuildPdfResult.Success -> "?"
            }

            SendReportResult.Failed.FailedToLoadReportJson -> getString(Res.string.failed_to_load_report_json)
            SendReportResult.Failed.FailedToUploadAnalysis -> getString(Res.string.failed_to_upload_analysis)
            SendReportResult.Failed.FailedToUploadPdf -> getString(Res.string.failed_to_upload_pdf)
            is SendReportResult.Failed.FailedToLock -> {
                // A send that failed while locking reuses the lock message, so the user sees the
                // same text as for a direct lock failure.
                getFailedToLockMessage(result.cause)
            }
            is SendReportResult.Failed.FailedToSendReport -> {
                getString(Res.string.failed_to_send_report) + ": " + getCommonCauseMessage(result.cause)
            }
        }

        // These notifications carry no payload and map straight to a fixed string.
        BaseTelemedicineRemoteReportNotification.FailedToDownloadReportPdf -> getString(Res.string.failed_to_download_report_no_data)
        BaseTelemedicineRemoteReportNotification.ExamDataNotAvailable -> getString(Res.string.exam_data_not_available_on_server)
        BaseTelemedicineRemoteReportNotification.ConnectionUnstable -> getString(Res.string.connection_unstable_try_again)
        BaseTelemedicineRemoteReportNotification.OpeningLocalAnalysisOffline -> getString(Res.string.opening_local_analysis_offline)

        is BaseTelemedicineRemoteReportNotification.FailedToToggleFavorite -> {
            getString(Res.string.failed_to_toggle_favorite) + ": " + getCommonCauseMessage(cause)
        }
    }
}

/**
 * Builds "lock failure: cause". Only an endpoint error can name LockedForOtherUser, which gets the
 * already-blocked text. Every other error, including network, forbidden and not-found errors, goes
 * through getCommonCauseMessage.
 */
private suspend fun getFailedToLockMessage(cause: ApiError<IncloudLockRemoteReportRequestError>): String {
    val baseMsg = getString(Res.string.failed_to_lock_open_report)
    // The safe cast yields null for any error that is not an EndpointError. A null cause matches
    // no branch and falls through to the common message.
    val endpointCause = (cause as? ApiError.EndpointError)?.cause
    val causeMsg = when (endpointCause) {
        is IncloudLockRemoteReportRequestError.LockedForOtherUser -> getString(Res.string.exam_already_blocked_for_another_user)
        else -> getCommonCauseMessage(cause)
    }
    return "$baseMsg: $causeMsg"
}

/**
 * Same rule as the lock message, using the unlock base text and the unlock endpoint error type.
 */
private suspend fun getFailedToUnlockMessage(cause: ApiError<IncloudUnlockRemoteReportRequestError>): String {
    val baseMsg = getString(Res.string.failed_to_unlock_open_report)
    val endpointCause = (cause as? ApiError.EndpointError)?.cause
    val causeMsg = when (endpointCause) {
        is IncloudUnlockRemoteReportRequestError.LockedForOtherUser -> getString(Res.string.exam_already_blocked_for_another_user)
        else -> getCommonCauseMessage(cause)
    }
    return "$baseMsg: $causeMsg"
}

/**
 * Forbidden and NotFound are compared by equality, while NetworkError is matched by type. Anything
 * else, including endpoint errors, gives the unknown-error text. The endpoint error payload E is
 * never inspected here, so callers that need endpoint-specific text must check it before calling.
 */
private suspend fun <E> getCommonCauseMessage(cause: ApiError<E>): String {
    return when {
        cause == ApiError.Forbidden -> getString(Res.string.forbidden_action)
        cause == ApiError.NotFound -> getString(Res.string.exam_not_found)
        cause is ApiError.NetworkError -> getString(Res.string.server_access_error)
        else -> getString(Res.string.unknown_error)
    }
}

/**
 * Hidden while the state is Idle. In the InProgress state it shows a spinner and the starting text
 * in the muted color. In the RetryingIn state it shows a countdown in the error color and a cancel
 * button wired to onCancel.
 */
@Composable
private fun AnalysisRetryBanner(state: AnalysisRetryState, onCancel: () -> Unit) {
    AnimatedVisibility(visible = state !is AnalysisRetryState.Idle) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            // The countdown string receives secondsLeft, attempt and maxAttempts as format
            // arguments in that order, for example 5, 2 and 3 while waiting five seconds before
            // the second of three attempts.
            val text = when (state) {
                AnalysisRetryState.InProgress -> stringResource(Res.string.starting_analysis)
                is AnalysisRetryState.RetryingIn -> stringResource(
                    Res.string.analysis_retry_in_seconds,
                    state.secondsLeft, state.attempt, state.maxAttempts
                )
                // Needed for the exhaustive when. It also applies during the exit animation, when
                // the state is already Idle, so the text is empty while the banner fades out.
                AnalysisRetryState.Idle -> ""
            }
            val color = when (state) {
                is AnalysisRetryState.RetryingIn -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodySmall
            )
            // Cancelling is offered only while waiting to retry; an attempt that is already in
            // progress shows no cancel button.
            if (state is AnalysisRetryState.RetryingIn) {
                IconButton(onClick = onCancel, modifier = Modifier.size(24.dp)) {
                    ComposableSingletonsTelemedicinePendingReportRequestDetailScreen.cancelIconContent()
                }
            }
        }
    }
}
