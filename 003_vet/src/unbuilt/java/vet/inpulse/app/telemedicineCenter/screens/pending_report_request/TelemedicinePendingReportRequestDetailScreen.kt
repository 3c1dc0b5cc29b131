/*
 * Shows one pending telemedicine report request, picked by the Uuid given to the screen, and lets
 * the user lock, unlock, cancel, export or send its report. A view model injected through Koin
 * with that id exposes many state flows. Content collects them, folds the exam and patient fields
 * into one ReportDetailsInfo and the two download progresses into one flag, and passes the results
 * to TelemedicineReportRequestDetailView inside a Scaffold. Callbacks from that view either call
 * view-model methods directly or set local flags that open the unlock, cancel and send-report
 * dialogs. Each dialog's confirm path calls the matching view-model method and then clears its own
 * flag.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp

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
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.CancelExamDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.SendReportDialogView
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs.UnlockExamDialogView
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.repository.StringsRepository

/**
 * The request id is the screen's only constructor state. The view model, the repositories and all
 * UI flags are obtained or created inside Content.
 */
class TelemedicinePendingReportRequestDetailScreen(
    private val openReportRequestId: Uuid
) : Screen{
    @Composable
    override fun Content() {
        // parametersOf hands openReportRequestId to the view model's Koin definition, so the
        // injected view model is resolved with this request's id as its parameter.
        val viewModel: TelemedicinePendingReportRequestDetailViewModel = koinInject { parametersOf(openReportRequestId) }
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        // Each collectAsState subscribes to one view-model flow. A new emission recomposes
        // Content, and these delegates always read the latest value.
        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val organizationName by viewModel.organizationName.collectAsState()
        val examEstablishment by viewModel.examEstablishment.collectAsState()
        val examResponsible by viewModel.examResponsible.collectAsState()
        val examDateTime by viewModel.examDateTime.collectAsState()
        val examComments by viewModel.examComments.collectAsState()
        val examDrugInfusions by viewModel.examDrugInfusions.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val patientSpecies by viewModel.patientSpecies.collectAsState()
        val patientBreed by viewModel.patientBreed.collectAsState()
        val patientBirthdate by viewModel.patientBirthdate.collectAsState()
        val patientWeight by viewModel.patientWeight.collectAsState()
        val patientOwnerName by viewModel.patientOwnerName.collectAsState()
        val isLockOrUnlockInProgress by viewModel.isLockOrUnlockInProgress.collectAsState()
        val isCancelInProgress by viewModel.isCancelInProgress.collectAsState()
        val isSendingReportInProgress by viewModel.isSendingReportInProgress.collectAsState()
        val isExportingPdfInProgress by viewModel.isExportingPdfInProgress.collectAsState()
        val requestDate by viewModel.requestDate.collectAsState()
        val isUrgent by viewModel.isUrgent.collectAsState()
        val incloudDto by viewModel.incloudTelemedReportRequestDTO.collectAsState()
        val hasAnalysis by viewModel.hasAnalysis.collectAsState()

        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()

        val pdfState by viewModel.ecgReportPdfState.collectAsState()

        // These flags are held with remember, so they survive recomposition but are reset when
        // Content leaves the composition. A callback from the detail view sets each one to true,
        // and both the dismiss and the confirm path of its dialog set it back to false.
        var showCancelExamDialog by remember { mutableStateOf(false) }
        var showUnlockExamDialog by remember { mutableStateOf(false) }
        var showReplaceReportDialog by remember { mutableStateOf(false) }


        // The remember keys list every value the builder reads, so any change in them rebuilds the
        // derived state. Dates are formatted through stringsRepository. A null patientName becomes
        // "-", while the owner, species, breed and the other fields pass through unchanged.
        // semiCircleValue is always null on this screen.
        val reportDetailsInfo : ReportDetailsInfo by remember(
            examEstablishment, examResponsible, examDateTime, examComments, examDrugInfusions,
            patientName, patientSpecies, patientBreed, patientBirthdate, patientWeight, patientOwnerName) {
            derivedStateOf {
                ReportDetailsInfo(
                    examDateTime = stringsRepository.getDateAtTime(examDateTime),
                    patientName = patientName ?: "-",
                    patientOwnershipName = patientOwnerName,
                    patientSpecies = patientSpecies,
                    patientBreed = patientBreed,
                    patientOwnershipEstablishment = examEstablishment,
                    patientBirthDate = stringsRepository.getDate(patientBirthdate),
                    patientWeight = patientWeight,
                    examComments = examComments,
                    examDrugInfusions = examDrugInfusions,
                    semiCircleValue = null,
                    examResponsible = examResponsible
                )
            }
        }

        // True while either the record data or the analysis is still being fetched
        val isDownloading by remember(
            recordDataDownloadProgress,
            analysisDownloadProgress
        ) {
            // For example, record data in Preparing with the analysis in any other state gives
            // true. The flag is false only when neither progress is Downloading or Preparing. It
            // drives both the FAB's expanded state and its animated content.
            derivedStateOf {
                recordDataDownloadProgress is SyncDownloadProgress.Downloading
                        || recordDataDownloadProgress is SyncDownloadProgress.Preparing
                        || analysisDownloadProgress is SyncDownloadProgress.Downloading
                        || analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }

        // stringResource is a composable call, so the label is resolved here during composition.
        // The onExportLegacyPdf lambda then captures it, because that lambda runs from a click
        // outside composition where stringResource cannot be called.
        val recordString = stringResource(Res.string.ecg_record)

        // The effect is keyed on the view model. It starts once for this instance and is cancelled
        // when Content leaves the composition, and a different view-model instance would restart
        // it. The snackbar sender is read from the composition local above and handed in.
        LaunchedEffect(viewModel){
            telemedicineLaunchedEffect(viewModel, snackbarSender)
        }

        // The top bar title and actions are set on every composition of this screen. The single
        // action button takes its click handler from navigatorPopAction and its icon from
        // telemedicineIconLambda.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.pending_telemedicine_report),
            actions = {
                IconButton(
                    onClick = navigatorPopAction(navigator),
                    content = telemedicineIconLambda()
                )
            }
        )
        // The FAB collapses to its compact form while isDownloading is true and expands again once
        // both downloads leave the Preparing and Downloading states. Its click handler comes from
        // extendedFabAction.
        Scaffold(
            floatingActionButton = {
                ExtendedFAB(
                    onClick = extendedFabAction(viewModel),
                    expanded = !isDownloading,
                ) {
                    // AnimatedContent animates between the two values of isDownloading. It passes
                    // the current value to the lambda from telemedicineAnimatedLambda, which draws
                    // the FAB's leading content.
                    AnimatedContent(
                        targetState = isDownloading,
                        content = telemedicineAnimatedLambda()
                    )
                    // The label text stays the same in both download states. Only its visibility
                    // follows the FAB's expanded flag.
                    Text(
                        text = stringResource(Res.string.start_analysis),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { padding ->
           TelemedicineReportRequestDetailView(
               modifier = Modifier
                   .fillMaxSize()
                   .padding(padding),
               closedExam = isLockedForMe,
               isPdfActionInProgress = false,
               isUrgent = isUrgent,
               isLockOrUnlockInProgress = isLockOrUnlockInProgress,
               isCancelInProgress = isCancelInProgress,
               isSendingReportInProgress = isSendingReportInProgress,
               isExportingPdfInProgress = isExportingPdfInProgress,
               cancelReason = null,
               organizationName = organizationName,
               reportDetailsInfo = reportDetailsInfo,
               requestDate = requestDate,
               hasAnalysis = hasAnalysis,
               recordDataDownloads = recordDataDownloadProgress,
               analysisDownloads = analysisDownloadProgress,
               pdfState = pdfState,
               onExportLegacyPdf = {
                   perPlatformExportPdf(
                       settings = settings,
                       scope = scope,
                       ecgRecordName = recordString,
                       reportId = (incloudDto?.ecgRecordInfo as EcgRecordInfoDTO.V1).refCode,
                       petName = patientName,
                       datetime = examDateTime,
                       onPdfSelectStarted = { isSelectingPdfPath = true },
                       onPdfSelectCompleted = { isSelectingPdfPath = false },
                       onPathSelected = contentExportHandler(viewModel)
                   )
               },
               onSendReport = {
                   showReplaceReportDialog = true
               },
               onLockOrUnlockExam = {
                   if(isLockedForMe){
                       // Unlocking goes through a dialog that collects a text of at least
                       // unlockReasonMinimumLength. Locking, in the else branch, calls the view
                       // model at once with no confirmation.
                       showUnlockExamDialog = true
                   }
                   else{
                       // Which branch runs depends on the isLockedForMe value from the latest
                       // recomposition. That same value is also passed to the view as closedExam.
                       viewModel.lockRemoteReport()
                   }
               },
               onStartCancelExam = {
                   showCancelExamDialog = true
               }
           )
        }

        // The dialog shows only while its flag is true. On confirm, the value the dialog hands
        // back goes to unlockRemoteReport, and the flag is cleared right after the call, so the
        // dialog closes without waiting for the request.
        if(showUnlockExamDialog){
            UnlockExamDialogView(
                minimumLength = viewModel.unlockReasonMinimumLength,
                onDismissRequest = {
                    showUnlockExamDialog = false
                },
                onUnlockExamRequest = {
                    viewModel.unlockRemoteReport(it)
                    showUnlockExamDialog = false
                }
            )
        }

        // The dialog's minimum comment length comes from the view model. Its two callback values,
        // selectedReason and liberacao, are forwarded unchanged to cancelRemoteReport before the
        // flag is cleared.
        if(showCancelExamDialog){
            CancelExamDialogView(
                minimumLength = viewModel.cancelCommentMinimumLength,
                onCancelExamRequest = { selectedReason, liberacao ->
                    viewModel.cancelRemoteReport(selectedReason, liberacao)
                    showCancelExamDialog = false
                },
                onDismissRequest = {
                    showCancelExamDialog = false
                }
            )
        }

        // This flag is set by onSendReport in the detail view. On confirm, the dialog's value goes
        // to sendReport, and the dialog closes immediately; progress is then shown through
        // isSendingReportInProgress.
        if(showReplaceReportDialog){
            SendReportDialogView(
                onDismissRequest = {
                    showReplaceReportDialog = false
                },
                onSendRequest = {
                    viewModel.sendReport(it)
                    showReplaceReportDialog = false
                }
            )
        }

    }
}
