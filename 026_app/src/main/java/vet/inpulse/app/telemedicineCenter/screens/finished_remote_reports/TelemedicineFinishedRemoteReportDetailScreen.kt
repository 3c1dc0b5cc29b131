/*
 * Shows one finished telemedicine report request, either completed or canceled, by reading state
 * flows from a view model that is bound to the report id. Each flow is collected as Compose state
 * and passed to TelemedicineReportRequestDetailView, which does the rendering. The floating button
 * starts the analysis, and the top bar pops back or toggles the favorite flag. The same flows also
 * feed the PDF export call and the chat action. View-model notifications are forwarded to the
 * shared snackbar sender while the screen is composed.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.open_analysis
import zalnenex.app.generated.resources.telemedicine_report_canceled
import zalnenex.app.generated.resources.telemedicine_report_completed
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.telemedicineCenter.screens.pending_report_request.getMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.FavoriteStarIconButton
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * Displays detailed information about a finished remote report.
 *
 * This screen serves as a coordinator that observes the ViewModel state and delegates
 * rendering to [TelemedicineReportRequestDetailView]. It handles navigation, side effects,
 * and state observation while keeping the actual UI rendering in a reusable view component.
 *
 * @param reportedReportId The unique identifier of the report to display
 */
class TelemedicineFinishedRemoteReportDetailScreen(
    private val reportedReportId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The report id is passed as a Koin parameter, so the injected view model serves this
        // report.
        val reportViewModel: TelemedicineFinishedRemoteReportDetailViewModel = koinInject { parametersOf(reportedReportId) }

        val settings: InpulseSettings = koinInject()
        val coroutineScope = rememberCoroutineScope()
        // This ecg_record string is not used as the screen title. It is passed as recordString to
        // the PDF export below.
        val titleTopBar = stringResource(Res.string.ecg_record)
        // This flag is true only while the platform file picker is open. It is ORed with the view
        // model's own export flag at the view call, so the busy state also covers the time the
        // picker is showing and export has not yet begun.
        var isExportingPdf by remember { mutableStateOf(false) }

        val navigator = LocalNavigator.currentOrThrow
        val uriHandler = LocalUriHandler.current
        val windowManager = LocalWindowManager.current
        // The open windows are collected so the chat action can find a chat window that is already
        // open for this report and reuse it.
        val windows by windowManager.windows.collectAsState()
        val snackbarSender = LocalSnackbarSender.current
        val isLockedForMe by reportViewModel.isLockedForMe.collectAsState()
        val isCanceled by reportViewModel.isCanceled.collectAsState()
        val reportedOrganizationName by reportViewModel.organizationName.collectAsState()
        val examDate by reportViewModel.examDateTime.collectAsState()
        val patientName by reportViewModel.patientName.collectAsState()
        val cancelReason by reportViewModel.cancelReason.collectAsState()
        val requestDateTime by reportViewModel.requestDate.collectAsState()
        // This DTO is nullable. While it is null, the urgent flag reads false, record info is
        // null, and the view gets no chat handler.
        val cloudExamDTO by reportViewModel.reportRequestDTO.collectAsState()
        val hasLocalAnalysis by reportViewModel.hasLocalAnalysis.collectAsState()
        val canExportPdf by reportViewModel.canExportPdf.collectAsState()
        val isFavorite by reportViewModel.isFavorite.collectAsState()
        val isTogglingFavorite by reportViewModel.isTogglingFavorite.collectAsState()

        // These two download progress values go to the detail view and also drive the floating
        // button below.
        val recordDataDownloadProgress by reportViewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by reportViewModel.analysisDownloadProgress.collectAsState()
        val ecgReportPdfState by reportViewModel.ecgReportPdfState.collectAsState()
        val isExportingPdfInProgress by reportViewModel.isExportingPdfInProgress.collectAsState()
        val reportDetailsInfo by reportViewModel.reportDetailsInfo.collectAsState()

        // Despite its name, this value is a Boolean. It is true while either download is in the
        // Preparing or Downloading state. For example, if the record data is Downloading and the
        // analysis has any other state, it is true, so the button is disabled and shows a spinner.
        // Keying remember on both values rebuilds the derived state when either one changes.
        val percentage by remember(recordDataDownloadProgress, analysisDownloadProgress) {
            derivedStateOf {
                recordDataDownloadProgress is SyncDownloadProgress.Downloading
                        || recordDataDownloadProgress is SyncDownloadProgress.Preparing
                        || analysisDownloadProgress is SyncDownloadProgress.Downloading
                        || analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }

        // isCanceled is nullable. Only an explicit true picks the canceled title. Null, as before
        // loading, and false both show the completed title.
        val title by remember(isCanceled) {
            derivedStateOf { if (isCanceled == true) Res.string.telemedicine_report_canceled else Res.string.telemedicine_report_completed }
        }

        // Observe events
        LaunchedEffect(reportViewModel) {
            // The collection lasts while the effect is active and restarts only if the view-model
            // instance changes. Each notification becomes one snackbar carrying its message and
            // level.
            reportViewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(message = notification.getMessage(), level = notification.level)
                    )
                )
            }
        }

        // The top bar is configured from this composition. The back arrow pops the navigator. The
        // star is disabled while isTogglingFavorite is true, so it cannot start a second toggle
        // until that flag clears.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(
                    onClick = {
                        navigator.pop()
                    },
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                )
            },
            actions = {
                FavoriteStarIconButton(
                    isFavorite = isFavorite,
                    onClick = reportViewModel::toggleFavorite,
                    enabled = !isTogglingFavorite
                )
            },
        )

        // Zero content window insets stop the Scaffold from adding system-bar padding. Only its
        // own contentPadding is applied to the view.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.surface,
            contentWindowInsets = WindowInsets(0),
            floatingActionButton = {
                ExtendedFAB(
                    onClick = reportViewModel::startAnalysis,
                    enabled = !percentage
                ) {
                    // This animates the switch between the progress spinner and the timeline icon
                    // as the download flag changes.
                    AnimatedContent(percentage) { targetState ->
                        if (targetState) {
                            CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), strokeWidth = 1.dp)
                        } else {
                            Icon(Icons.Outlined.Timeline, "")
                        }
                    }
                    Text(
                        stringResource(Res.string.open_analysis),
                        Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        ) { contentPadding ->
            val recordInfo = cloudExamDTO?.ecgRecordInfo as? EcgRecordInfoDTO.V1
            // Record info is read only when it is the V1 form. Any other form, or a missing DTO,
            // passes null refCode and recordStart to the PDF export. The export runs in the
            // remembered coroutine scope, and the picker callbacks set and clear the local
            // exporting flag.
            TelemedicineReportRequestDetailView(
                modifier = Modifier.fillMaxSize().padding(contentPadding),
                isLockedForMe = isLockedForMe,
                isCanceled = isCanceled == true,
                isUrgent = cloudExamDTO?.urgent == true,
                isExportingPdfInProgress = isExportingPdfInProgress || isExportingPdf,
                cancelReason = cancelReason.asCancelReason(),
                organizationName = reportedOrganizationName,
                reportDetailsInfos = reportDetailsInfo,
                requestDate = requestDateTime,
                hasAnalysis = hasLocalAnalysis,
                canExportPdf = canExportPdf,
                recordDataDownloadProgress = recordDataDownloadProgress,
                analysisDownloadProgress = analysisDownloadProgress,
                pdfState = ecgReportPdfState,
                onOpenReportPdfRequest = {
                    perPlatformExportPdf(
                        inpulseSettings = settings,
                        pickerScope = coroutineScope,
                        recordString = titleTopBar,
                        refCode = recordInfo?.refCode,
                        patientName = patientName,
                        recordStart = recordInfo?.recordStart,
                        onOpenFilePicker = { isExportingPdf = true },
                        onCloseFilePicker = { isExportingPdf = false },
                        onExportPdf = { path -> reportViewModel.exportPdf(path) },
                    )
                },
                onOpenChatRequest = cloudExamDTO?.let {
                    {
                        // If the DTO carries a non-blank chat room URL, it is opened externally.
                        // Otherwise the in-app chat is used. When the DTO is null,
                        // onOpenChatRequest is null, so the view has no chat handler.
                        val chatAvailable = it.chatRoomUrl
                        if (chatAvailable.isNullOrBlank()) {
                            // The channel id comes from the DTO id, so id 42 gives "messaging:42".
                            // The same string matches any existing ChatConversationScreen window,
                            // so repeated requests can reuse one window.
                            val channelId = "messaging:${it.id}"
                            val existingWindow = windows.firstOrNull { window ->
                                (window.screen as? ChatConversationScreen)?.channelId == channelId
                            }

                            // An open chat window for this channel is raised to the front instead
                            // of launching a duplicate.
                            if (existingWindow != null) {
                                windowManager.bringToFront(existingWindow.id)
                            } else {
                                // A new 1024 by 1024 dp window is launched. Its recordId is set
                                // only for V1 record info, and canExportPdf is true only when the
                                // DTO has a report URL.
                                windowManager.launchWindow(
                                    ChatConversationScreen(
                                        channelId = channelId,
                                        recordId = (it.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.id,
                                        canExportPdf = it.reportUrl != null,
                                    ),
                                    initialSize = DpSize(1024.dp, 1024.dp),
                                    title = "Chat - $patientName"
                                )
                            }
                        } else {
                            // A non-blank chat URL is handed to the platform URI handler instead
                            // of the in-app chat window.
                            uriHandler.openUri(chatAvailable)
                        }
                    }
                }
            )
        }
    }
}

/**
 * The base view model's cancel reason may still carry the DTO's stored Int code; both forms are
 * turned into the reason shown on the screen.
 */
private fun Any?.asCancelReason(): TelemedicineReportRequestCancelReason? = when (this) {
    is TelemedicineReportRequestCancelReason -> this
    is Int -> TelemedicineReportRequestCancelReason.parse(this)
    else -> null
}
