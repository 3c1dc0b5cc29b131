package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.initializing
import zalnenex.app.generated.resources.no
import zalnenex.app.generated.resources.record
import zalnenex.app.generated.resources.remove_ecg_remote
import zalnenex.app.generated.resources.report_detail
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.save_before_exporting_pdf
import zalnenex.app.generated.resources.start_new_analysis
import zalnenex.app.generated.resources.yes
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Profile screen for one ECG record. It shows the trace, editing controls, diagnosis, notes, local
 * and remote reports, and telemedicine chat, and it starts new analyses and report requests.
 */
@OptIn(ExperimentalUuidApi::class)
class EcgRecordProfileScreen(override val key: String) : RecordProfileScreen {

    @Composable
    override fun Content() {
        val viewModel = parentRecord<EcgRecordProfileViewModel>()
        val settings: InpulseSettings = koinInject()
        val uriHandler = LocalUriHandler.current
        val navigatorWebView = rememberWebViewNavigator()
        val windowManager = rememberWindowManager()
        val scope = rememberCoroutineScope()
        val windows by windowManager.windows.collectAsState()
        val canOpenChat = NativePlatform.current is KotlinPlatform.Desktop
        var chatUrl by remember { mutableStateOf("") }
        var openWebView by remember { mutableStateOf(false) }
        var selectingKnownSpeciesFor by remember { mutableStateOf<Uuid?>(null) }
        // On platforms other than desktop, an open web view replaces the whole screen and the rest
        // of this content is skipped. Nothing in this screen sets openWebView back to false, so
        // the web view stays up while this state is kept.
        if (openWebView && NativePlatform.current !is KotlinPlatform.Desktop) {
            WebViewView(state = rememberWebViewState(chatUrl), navigator = navigatorWebView)
            return
        }
        val recordString = stringResource(Res.string.record)
        val chatTitle = stringResource(Res.string.report_detail)
        val refCode by viewModel.refCode
        val patientName by viewModel.patientName
        val localReports by viewModel.records
        val selectedRecordStart by viewModel.selectedRecordStart
        val telemedicineRequests by viewModel.remoteReports
        val knownSpecies by viewModel.knownSpecies
        val downloadsProgresses by viewModel.downloadsProgresses
        val allowedUsers by viewModel.allowedUsers
        val buttonStatus = viewModel.buttonStatus
        var idToConfirmSaveBeforeExportPdfDialog by remember { mutableStateOf<Uuid?>(null) }
        var idToConfirmSaveBeforeStartAnalysisDialog by remember { mutableStateOf<Uuid?>(null) }
        var confirmLocalReportDeleteDialog by remember { mutableStateOf(false) }
        var localReportIdToDelete by remember { mutableStateOf<Uuid?>(null) }
        var remoteReportRequestIdToCancel by remember { mutableStateOf<Uuid?>(null) }
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        // True when the measurements or the diagnosis differ, and recomputed only when those reads
        // change.
        val hasChanges by remember {
            derivedStateOf {
                viewModel.areMeasurementsDifferent ||
                        viewModel.areDiagnosisDifferent
            }
        }
        // Null until the dropdown sets it. Both the validation above and the dropdown read this
        // same state holder.
        val requestReport = remember { mutableStateOf<Boolean?>(value = null) }
        val user = SettingsManager.authenticatedUser
        val isDownloadingRecordData by
        viewModel.isDownloadingRecordData.collectAsStateWithLifecycle(
            initialValue = false
        )
        val requestReportValidation by getRequestReportValidation(allowedUsers, user, requestReport)

        ProgressView(viewModel)
        // The export dialog shows whenever an id is pending. Both buttons and dismissal clear the
        // id, and confirm clears it before exporting, so the dialog never stays open behind the
        // path picker.
        idToConfirmSaveBeforeExportPdfDialog?.let { id ->
            AlertDialog(
                title = { Text(text = stringResource(Res.string.save_before_exporting_pdf)) },
                onDismissRequest = {
                    idToConfirmSaveBeforeExportPdfDialog = null
                },
                confirmButton = {
                    Button(onClick = {
                        idToConfirmSaveBeforeExportPdfDialog = null
                        getPathToSavePdf(id)
                    }) { Text(text = stringResource(Res.string.save)) }
                },
                dismissButton = {
                    Button(onClick = {
                        idToConfirmSaveBeforeExportPdfDialog = null
                    }) { Text(text = stringResource(Res.string.cancel)) }
                }
            )
        }
        // The delete dialog needs both the flag and a report id. onDelete sets them together.
        if (confirmLocalReportDeleteDialog) {
            localReportIdToDelete?.let { reportId ->
                AlertDialog(
                    modifier = Modifier.sizeIn(minWidth = 600.dp, minHeight = 600.dp),
                    title = {
                        Text(
                            text = stringResource(Res.string.remove_ecg_remote),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    },
                    onDismissRequest = {
                        confirmLocalReportDeleteDialog = false
                        localReportIdToDelete = null
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                removeLocalReportPdf(
                                    viewModel = viewModel,
                                    coroutineScope = scope,
                                    reportId = reportId
                                )
                                confirmLocalReportDeleteDialog = false
                            },
                        ) { Text(text = stringResource(Res.string.yes)) }
                    },
                    dismissButton = {
                        Button(
                            onClick = {
                                confirmLocalReportDeleteDialog = false
                                localReportIdToDelete = null
                            },
                        ) { Text(text = stringResource(Res.string.no)) }
                    },
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp).verticalScroll(
                state = rememberScrollState()
            )
        ) {
            // The trace is told whether any extra windows are open, using the window list
            // collected from the window manager.
            ElectrocardiogramView(
                dataProvider = viewModel::getMinMaxPoints,
                fileChannelOrder = viewModel::fileChannelOrder,
                numSamples = viewModel::numSamples,
                sampleOffset = viewModel::sampleOffset,
                isReadOnly = false,
                modifier = Modifier.padding(horizontal = 16.dp),
                openWindowsView = windows.isNotEmpty(),
            )
            // Editing controls run their work in this screen's coroutine scope, so it is cancelled
            // when the screen leaves composition.
            ElectrocardiogramEditingInteractionRow(
                coroutineScope = scope,
                viewModel = viewModel,
                isReadOnly = false,
                modifier = Modifier.padding(vertical = 16.dp)
            )
            CommonDiagnosisView(viewModel = viewModel)
            ElectrocardiogramNotesView(
                viewModel = viewModel, isReadOnly = false
            )
            // The progress block animates in and out as the download set becomes empty or
            // non-empty. Each pending download shows one progress view.
            AnimatedContent(downloadsProgresses.isNotEmpty()) {
                downloadsProgresses.forEach { progresses ->
                    StreamDownloadProgressView(progresses.value)
                }
            }
            TelemedicineChat(
                onReported = { report ->
                    chatUrl = report.chatRoomUrl ?: ""
                    if (report.chatRoomUrl.isNullOrBlank()) {
                        // Chat windows are matched by this "messaging:<report id>" channel id. It
                        // must equal the id given to ChatConversationScreen below, or a second
                        // window opens for the same report.
                        val channelId = "messaging:${report.id}"
                        val existingChatWindow = windows.firstOrNull { window ->
                            val screen = window.screen
                            screen is ChatConversationScreen && screen.channelId == channelId
                        }
                        // An existing chat window for this channel is brought forward instead of
                        // being launched again.
                        if (existingChatWindow != null) {
                            windowManager.bringToFront(existingChatWindow.id)
                        } else if (canOpenChat) {
                            windowManager.launchWindow(
                                ChatConversationScreen(channelId, report.recordId, true),
                                size = DpSize(1024.dp, 1024.dp),
                                title = chatTitle
                            )
                        }
                    } else if (NativePlatform.current is KotlinPlatform.Desktop) {
                        uriHandler.openUri(chatUrl)
                    } else {
                        navigatorWebView.loadUrl(chatUrl)
                        // Set after loadUrl, so the next composition swaps to the web view that
                        // the early return shows.
                        openWebView = true
                    }
                },
                onRequested = {
                    val channelId = "messaging:${it.id}"
                    val existingChatWindow = windows.firstOrNull { window ->
                        val screen = window.screen
                        screen is ChatConversationScreen && screen.channelId == channelId
                    }
                    if (existingChatWindow != null) {
                        windowManager.bringToFront(existingChatWindow.id)
                    } else if (canOpenChat) {
                        windowManager.launchWindow(
                            ChatConversationScreen(channelId, it.recordId, true),
                            size = DpSize(1024.dp, 1024.dp),
                            title = chatTitle
                        )
                    }
                },
                onRequestedCanceled = {
                    remoteReportRequestIdToCancel = it.id
                },
                allowedUsers = viewModel::allowedUsers
            )
            ReportsList(
                reports = localReports,
                requestedReports = telemedicineRequests,
                onExportPdfClick = { id ->
                    if (hasChanges) {
                        idToConfirmSaveBeforeExportPdfDialog = id
                    } else {
                        getPathToSavePdf(id)
                    }
                },
                onDelete = { localReport ->
                    confirmLocalReportDeleteDialog = true
                    localReportIdToDelete = localReport.reportId
                }
            ) { ecgReport ->
                val id = ecgReport?.reportId ?: Uuid.random()
                openAnalysisRequest(id)
            }
            // With no allowed users, reports cannot be requested.
            val canAskForReports = allowedUsers.isNotEmpty()
            RequestTelemedicineReportDropdownMenu(
                canAskForReports = canAskForReports,
                telemedicineRequests = telemedicineRequests,
                requestReport = requestReport,
                allowedUsers = allowedUsers,
                knownSpecies = knownSpecies
            )
            RowOrColumn {
                // The request button is enabled only while the validation passes. AnimatedContent
                // animates the change between enabled and disabled.
                AnimatedContent(requestReportValidation.isValid) { requestReport ->
                    Button(onClick = viewModel::requestReport, enabled = requestReport) {
                        Text(text = stringResource(Res.string.request_report))
                    }
                }
                ButtonWithProgressIndicatorView(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    status = buttonStatus,
                    enabled = !isDownloadingRecordData,
                    text = stringResource(Res.string.start_new_analysis),
                    loadingText = stringResource(Res.string.initializing) + "...",
                    onClick = {
                        val id = Uuid.random()
                        openAnalysisRequest(id)
                    }
                )
            }
        }
        // The cancel-request confirmation is drawn after the main column. Confirm and dismiss both
        // clear the pending id, so it appears once per request.
        remoteReportRequestIdToCancel?.let { reportId ->
            ConfirmDeleteDialog(
                onConfirmDelete = {
                    viewModel.cancelRemoteReportRequest(reportId)
                    remoteReportRequestIdToCancel = null
                },
                onDismissRequest = {
                    remoteReportRequestIdToCancel = null
                }
            )
        }
    }
}
