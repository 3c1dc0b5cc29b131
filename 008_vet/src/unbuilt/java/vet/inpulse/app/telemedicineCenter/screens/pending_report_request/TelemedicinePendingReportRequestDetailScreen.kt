/*
 * Shows the detail view for one pending telemedicine report request, identified by the Uuid given
 * to the screen. Content gets a view model from Koin built for that id and collects its state
 * flows into Compose state. It sets a top bar with back navigation, and a scaffold shows a spinner
 * while record data or analysis is downloading. Three remembered flags decide whether the unlock,
 * cancel or send-report dialog is shown. Each dialog's confirm callback passes its input to the
 * view model and then clears its own flag.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.pending_telemedicine_report
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.CancelExamDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.SendReportDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.UnlockExamDialogView
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Voyager screen that holds only the request id; every other value comes from the view model or
 * from remembered composition state.
 */
class TelemedicinePendingReportRequestDetailScreen(
    private val openReportRequestId: Uuid,
) : Screen {

    @Composable
    override fun Content() {

        // parametersOf hands openReportRequestId to the Koin definition, so the injected view
        // model is the one for this request.
        val viewModel: TelemedicinePendingReportRequestDetailViewModel = koinInject { parametersOf(openReportRequestId) }
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        // currentOrThrow throws if Content runs without a Voyager navigator provided above it.
        val navigator = LocalNavigator.currentOrThrow
        val snackbarHost = LocalSnackbarSender.current

        // collectAsState is called without an initial value, so each source is a StateFlow; every
        // new emission recomposes the code that reads the delegated value.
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

        // remember keeps these dialog flags across recompositions, and each starts false when
        // Content enters the composition.
        var showCancelExamDialog by remember { mutableStateOf(false) }
        var showUnlockExamDialog by remember { mutableStateOf(false) }
        var showReplaceReportDialog by remember { mutableStateOf(false) }

        val reportDetailsInfo by viewModel.reportDetailsInfo.collectAsState()

        // Keying remember on both progress values rebuilds the derived state whenever either one
        // changes. The spinner therefore follows the latest pair, for example record Preparing and
        // analysis in any state gives true.
        val isDownloading by remember(
            recordDataDownloadProgress,
            analysisDownloadProgress
        ) {
            derivedStateOf {
                // True when either download is Downloading or Preparing; any other state of both
                // values gives false.
                recordDataDownloadProgress is SyncDownloadProgress.Downloading ||
                recordDataDownloadProgress is SyncDownloadProgress.Preparing ||
                analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }

        LaunchedEffect(viewModel) {
        }

        val ecgString = stringResource(Res.string.ecg_record)
        // The top bar state must be provided by an ancestor, otherwise currentOrThrow throws here.
        val topBarState = LocalTopBarState.currentOrThrow
        // Runs on every recomposition of Content, setting the title string and a back button that
        // pops this screen from the navigator.
        topBarState.properties(
            title = stringResource(Res.string.pending_telemedicine_report),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    // A null contentDescription leaves the back icon without a spoken label for
                    // accessibility services.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )

        Scaffold(
            floatingActionButton = {
                if (isDownloading) {
                    // Placed in the floating action button slot and shown only while isDownloading
                    // is true.
                    CircularProgressIndicator()
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { innerPadding ->

        }

        if(showUnlockExamDialog) {
            // The minimum reason length comes from the view model. Confirming calls
            // unlockRemoteReport with the typed reason before hiding the dialog, and dismissing
            // only hides it.
            UnlockExamDialogView(
                minAmountOfLetters = viewModel.unlockReasonMinimumLength,
                onDismiss = {
                    showUnlockExamDialog = false
                },
                onUnlockRequested = { reason ->
                    viewModel.unlockRemoteReport(reason)
                    showUnlockExamDialog = false
                },
            )
        }

        if(showCancelExamDialog) {
            // Confirming passes both the chosen reason and the free-text comment to
            // cancelRemoteReport, then closes. The comment length limit is read from the view
            // model.
            CancelExamDialogView(
                minAmountOfLetters = viewModel.cancelCommentMinimumLength,
                onCancelRequested = { reason, cancelComment ->
                    viewModel.cancelRemoteReport(reason, cancelComment)
                    showCancelExamDialog = false
                },
                onDismiss = {
                    showCancelExamDialog = false
                },
            )
        }

        if(showReplaceReportDialog) {
            // Shown while showReplaceReportDialog is true. The confirmed text goes to sendReport,
            // and the flag is cleared so the dialog closes after the call is made.
            SendReportDialogView(
                onDismiss = {
                    showReplaceReportDialog = false
                },
                onSendReportConfirmed = { reportText ->
                    viewModel.sendReport(reportText)
                    showReplaceReportDialog = false
                },
            )
        }
    }
}
