/*
 * Renders an ECG record's profile form and its reports as one stateless screen: every value comes
 * in as a parameter, and every user action leaves through a callback. The sync error banner, exam
 * date and form fields come first in a single scrolling list. After them come the remote
 * telemedicine reports, then the local analyses. Two private builders turn those report lists into
 * per-index row content; they pick a card for each report state and look up download progress and
 * PDF export state by report id. A custom scrollbar reads the same scroll state as the list.
 */
package vet.inpulse.app.registration.views.records.ecg

import vet.inpulse.core.models.repository.StringsRepository
import org.koin.compose.koinInject
import zalnenex.app.generated.resources.reports_header_text
import zalnenex.app.generated.resources.ecg_report_analysis
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.medication_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.reference_code_text
import zalnenex.app.generated.resources.requestor_text
import zalnenex.app.generated.resources.responsible_text
import org.jetbrains.compose.resources.stringResource
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Holds no state of its own beyond scroll position, so the caller must pass updated values back
 * after each callback for an edit or selection to show on screen.
 */
@Composable
fun EcgRecordProfileView(
    modifier: Modifier = Modifier,
    examDate: String?,
    referenceCode: String?,
    patientName: String?,
    responsible: String?,
    requestor: String?,
    establishment: String?,
    comments: String?,
    medication: String?,
    remoteReports: List<TelemedicineReportRequest>,
    localReports: List<EcgReportItem>,
    isDownloadingRecordData: Boolean,
    downloadsProgresses: Map<Uuid, SyncDownloadProgress>,
    canStartAnalysis: Boolean,
    patientErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    hasUnreadMessages: Boolean,
    pdfExportState: Map<Uuid, ButtonState>,
    isSelectingPdfPath: Boolean,
    onReferenceCodeChanged: (String) -> Unit,
    onPatientChangeRequest: () -> Unit,
    onPatientClearAction: () -> Unit,
    onResponsibleChangeRequest: () -> Unit,
    onResponsibleClearAction: () -> Unit,
    onRequestorChangeRequest: () -> Unit,
    onRequestorClearAction: () -> Unit,
    onEstablishmentChangeRequest: () -> Unit,
    onEstablishmentClearAction: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onMedicationChanged: (String) -> Unit,
    onOpenChatRequest: (TelemedicineReportRequest.Reported) -> Unit,
    onOpenRequestedReportChatRequest: (TelemedicineReportRequest.Requested) -> Unit,
    onOpenEcgRemoteReportRequest: (String) -> Unit,
    onCancelEcgRemoteReportRequest: (TelemedicineReportRequest.Requested) -> Unit,
    onGenerateEcgLocalReportRequest: (Uuid) -> Unit,
    onDeleteAnalysisRequest: (EcgReportItem) -> Unit,
    onOpenAnalysisRequest: (EcgReportItem) -> Unit,
) {

    // Read once per composition so the tap handler in the list can clear focus from whichever text
    // field currently holds it.
    val focusManager = LocalFocusManager.current
    // One list state is shared by the LazyColumn and the scrollbar adapter below, which is what
    // keeps the scrollbar thumb in step with the list's position.
    val scrollState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(scrollState)
    var viewWidth by remember { mutableStateOf(0.dp) }

    // The caller's modifier goes on this outer Column, so any size constraints the caller gives
    // reach the weighted box inside it.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Weight 1 gives the box all the height the Column has left, so the list scrolls within
        // that height and the scrollbar can be aligned against the box's edges.
        BoxWithConstraints(
            modifier = Modifier.weight(1f)
        ) {
            viewWidth = maxWidth

            // End padding equals the scrollbar's thickness, so the overlaid scrollbar sits in that
            // gutter and does not cover the list content.
            LazyColumn(
                modifier = Modifier.padding(end = inpLocalScrollbarStyle.current.thickness)
                    .pointerInput(Unit) {
                        // Tapping outside the fields dismisses the keyboard
                        detectTapGestures(onTap = { focusManager.clearFocus() })
                    },
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This item is always added to the list, but it only draws the banner when a sync
                // error message is present; with a null message the item is empty.
                item {
                    if (syncErrorMessage != null) {
                        SyncErrorMessageView(
                            icon = {
                                Icon(
                                    imageVector = Icons.Default.Warning,
                                    contentDescription = null
                                )
                            },
                            syncErrorMessage = syncErrorMessage
                        )
                    }
                }

                item {
                    // Null and blank dates both hide this block, and the check smart-casts
                    // examDate to non-null for the Text below.
                    if (!examDate.isNullOrBlank()) {
                        // End alignment pushes both the label and the date to the right edge,
                        // while fillMaxWidth gives them the full row to align within.
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.End
                        ) {
                            Text(
                                text = stringResource(Res.string.date_of_exam),
                                style = MaterialTheme.typography.bodyMedium
                            )

                            Text(
                                text = examDate,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

                item {
                    // A null reference code shows as empty text, and each edit is handed straight
                    // to onReferenceCodeChanged, so the caller owns the stored value. The Next
                    // action moves on from this field.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = referenceCode ?: "",
                        label = stringResource(Res.string.reference_code_text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        onValueChangeRequest = onReferenceCodeChanged
                    )
                }

                // The selector fields are read-only. Their values change only
                // through the change and clear callbacks, never by typing. Only the patient field
                // carries an error message.
                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        value = patientName ?: "",
                        errorMessage = patientErrorMessage,
                        label = stringResource(Res.string.patient_text),
                        onChangeRequest = onPatientChangeRequest,
                        onClearAction = onPatientClearAction
                    )
                }

                item {
                    // Responsible, requestor and establishment use the same selector pattern as
                    // the patient field, but pass a null error message, so they never show a
                    // validation error.
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        value = responsible ?: "",
                        errorMessage = null,
                        label = stringResource(Res.string.responsible_text),
                        onChangeRequest = onResponsibleChangeRequest,
                        onClearAction = onResponsibleClearAction
                    )
                }

                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        value = requestor ?: "",
                        errorMessage = null,
                        label = stringResource(Res.string.requestor_text),
                        onChangeRequest = onRequestorChangeRequest,
                        onClearAction = onRequestorClearAction
                    )
                }

                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        value = establishment ?: "",
                        errorMessage = null,
                        label = stringResource(Res.string.establishment_text),
                        onChangeRequest = onEstablishmentChangeRequest,
                        onClearAction = onEstablishmentClearAction
                    )
                }

                item {
                    // The fixed 120 dp height together with singleLine false and maxLines 2 gives
                    // a taller box that wraps text instead of scrolling sideways. Next keeps the
                    // keyboard moving on to the medication field.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth()
                            .height(120.dp),
                        value = comments ?: "",
                        label = stringResource(Res.string.comments_text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        maxLines = 2,
                        singleLine = false,
                        onValueChangeRequest = onCommentsChanged
                    )
                }

                item {
                    // This is the last input in the form, so it uses the Done action rather than
                    // Next; otherwise its setup matches the comments field.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth()
                            .height(120.dp),
                        value = medication ?: "",
                        label = stringResource(Res.string.medication_text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        maxLines = 2,
                        singleLine = false,
                        onValueChangeRequest = onMedicationChanged
                    )
                }

                // Three outcomes. Both lists empty with canStartAnalysis true shows only a hint.
                // Both empty with it false adds nothing after the form. Any report present shows a
                // header, then the remote rows, then the local rows. For example, zero remote and
                // two local reports give the header followed by two analysis rows.
                if (remoteReports.isEmpty() && localReports.isEmpty()) {
                    if (canStartAnalysis) {
                        item {
                            Text(
                                text = stringResource(Res.string.ecg_report_analysis),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                else {
                    // The header is added once whenever at least one list is non-empty, even if
                    // the other list contributes no rows.
                    item {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(Res.string.reports_header_text),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }

                    // Rows are built by index with no keys, so each row is identified by its
                    // position. The content lambda reads remoteReports at that index, which is why
                    // count must be the same list's size. A reported entry becomes a ready card
                    // whose date is formatted through the StringsRepository fetched from Koin, and
                    // whose PDF action passes the report's url. A requested entry gets a pending
                    // card with a cancel action, and a cancelled entry shows its reason and
                    // comment. One shared hasUnreadMessages flag is passed to every ready and
                    // pending card.
                    items(
                        count = remoteReports.size,
                        itemContent = reportsItemContent(
                            remoteReports = remoteReports,
                            hasUnreadMessages = hasUnreadMessages,
                            onOpenChatRequest = onOpenChatRequest,
                            onOpenRequestedReportChatRequest = onOpenRequestedReportChatRequest,
                            onOpenEcgRemoteReportRequest = onOpenEcgRemoteReportRequest,
                            onCancelEcgRemoteReportRequest = onCancelEcgRemoteReportRequest
                        )
                    )

                    // Local analyses follow the remote reports, also positioned by index. For each
                    // analysis, the cardiologist name is used when it is present, and the
                    // record-level responsible is used otherwise. For example, an analysis with a
                    // null cardiologistName and a responsible of "Ana" shows "Ana". Download
                    // progress and PDF export state are looked up by reportId, so an analysis with
                    // no map entry receives null for each. Generating a PDF passes only the
                    // reportId, while opening or deleting passes the whole analysis.
                    items(
                        count = localReports.size,
                        itemContent = analysesItemContent(
                            analyses = localReports,
                            downloadsProgresses = downloadsProgresses,
                            pdfExportState = pdfExportState,
                            responsible = responsible,
                            isDownloadingRecordData = isDownloadingRecordData,
                            isSelectingPdfPath = isSelectingPdfPath,
                            openAnalysisCallback = onOpenAnalysisRequest,
                            onGenerateEcgLocalReportRequest = onGenerateEcgLocalReportRequest,
                            onDeleteAnalysisRequest = onDeleteAnalysisRequest
                        )
                    )
                }
            }

            // Declared after the LazyColumn so it draws on top, pinned to the centre of the box's
            // end edge inside the gutter left by the list's end padding.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}

/**
 * Row content for the remote report at each index: a ready card for reported requests, a pending
 * card for open requests and a cancel notice for cancelled ones.
 */
private fun reportsItemContent(
    remoteReports: List<TelemedicineReportRequest>,
    hasUnreadMessages: Boolean,
    onOpenChatRequest: (TelemedicineReportRequest.Reported) -> Unit,
    onOpenRequestedReportChatRequest: (TelemedicineReportRequest.Requested) -> Unit,
    onOpenEcgRemoteReportRequest: (String) -> Unit,
    onCancelEcgRemoteReportRequest: (TelemedicineReportRequest.Requested) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    when (val report = remoteReports[index]) {
        is TelemedicineReportRequest.Reported -> ReportReadyCardView(
            modifier = Modifier.fillMaxWidth(),
            telemedicineCenter = report.telemedicineCenterName,
            reportDate = koinInject<StringsRepository>().getDateAtTime(report.reportDate),
            analyst = report.analystName,
            comments = report.comment,
            conclusion = report.conclusion,
            hasUnreadMessages = hasUnreadMessages,
            onOpenChatRequest = { onOpenChatRequest(report) },
            onOpenPdfRequest = { onOpenEcgRemoteReportRequest(report.url) },
        )

        is TelemedicineReportRequest.Requested -> ReportRequestedCardView(
            modifier = Modifier.fillMaxWidth(),
            telemedicineCenter = report.telemedicineCenterName,
            hasUnreadMessages = hasUnreadMessages,
            onCancelRequest = { onCancelEcgRemoteReportRequest(report) },
            onOpenChatRequest = { onOpenRequestedReportChatRequest(report) },
        )

        is TelemedicineReportRequest.Canceled -> ReportCanceledCardView(
            modifier = Modifier.fillMaxWidth(),
            telemedicineCenter = report.telemedicineCenterName,
            cancelReason = report.reason,
            cancelComments = report.comment,
        )
    }
}

/**
 * Row content for the local analysis at each index, with its download progress and PDF state.
 */
private fun analysesItemContent(
    analyses: List<EcgReportItem>,
    downloadsProgresses: Map<Uuid, SyncDownloadProgress>,
    pdfExportState: Map<Uuid, ButtonState>,
    responsible: String?,
    isDownloadingRecordData: Boolean,
    isSelectingPdfPath: Boolean,
    openAnalysisCallback: (EcgReportItem) -> Unit,
    onGenerateEcgLocalReportRequest: (Uuid) -> Unit,
    onDeleteAnalysisRequest: (EcgReportItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val analysis = analyses[index]
    EcgLocalReportItemView(
        modifier = Modifier.fillMaxWidth(),
        reportDate = analysis.reportDate,
        responsible = analysis.cardiologistName ?: responsible,
        comments = analysis.comments,
        conclusion = analysis.conclusion,
        isDownloadingRecordData = isDownloadingRecordData,
        analysisDownloadProgress = downloadsProgresses[analysis.reportId],
        isSelectingPdfPath = isSelectingPdfPath,
        pdfExportState = pdfExportState[analysis.reportId],
        onOpenAnalysisRequest = { openAnalysisCallback(analysis) },
        onGeneratePdfRequest = { onGenerateEcgLocalReportRequest(analysis.reportId) },
        onDeleteAnalysisRequest = { onDeleteAnalysisRequest(analysis) },
    )
}
