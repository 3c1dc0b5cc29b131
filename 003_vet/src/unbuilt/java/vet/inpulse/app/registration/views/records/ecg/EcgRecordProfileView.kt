/*
 * Renders the profile screen of an ECG record as one scrolling list: a sync error banner, the exam
 * date, editable record fields, the record's reports and the analysis action buttons. It holds no
 * record data of its own: every value comes in as a parameter, and every edit or action goes back
 * out through a callback, so the caller owns the state and must pass in new values for edits to
 * appear. A BoxWithConstraints measures the available width and stores it in viewWidth, and the
 * button row reads that width to choose its layout. A LazyColumn and an overlaid scrollbar share
 * one LazyListState. Each report row is drawn by one of two private item composables, which get
 * the report plus the shared progress and export maps.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.medication_text
import zalnenex.app.generated.resources.no_analysis_found_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.reference_code_text
import zalnenex.app.generated.resources.reports_header_text
import zalnenex.app.generated.resources.request_report_button_text
import zalnenex.app.generated.resources.requestor_text
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.start_analysis_button

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.PdfExportState
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Stateless entry point. Null text values appear as empty fields. canStartAnalysis controls two
 * things: the empty-state text and whether the action buttons appear at all.
 * isDownloadingRecordData is passed to the local report rows and also disables the start-analysis
 * button.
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
    canRequestReport: Boolean,
    patientErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    hasUnreadMessages: Boolean,
    pdfExportState: Map<Uuid, PdfExportState>,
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
    onRequestReport: () -> Unit,
    onGenerateEcgLocalReportRequest: (Uuid) -> Unit,
    onDeleteAnalysisRequest: (EcgReportItem) -> Unit,
    onOpenAnalysisRequest: (EcgReportItem?) -> Unit,
){
    // Read here during composition because the pointerInput lambda below is not composable and
    // cannot read a CompositionLocal itself.
    val focusManager = LocalFocusManager.current
    // The same state object goes to the LazyColumn and to the scrollbar adapter, which keeps the
    // overlay scrollbar in step with the list position.
    val scrollState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(scrollState)
    // Starts at 0.dp, so changeOrientation is true until the first measure and the buttons begin
    // stacked in a column. Because it is a mutable state, later writes recompose the button item
    // that reads it.
    var viewWidth by remember { mutableStateOf(0.dp) }

    // The single weighted child takes all the height this Column gets from the caller's modifier.
    Column(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // maxWidth is the full box width, scrollbar gutter included, because the end padding
            // is applied to the LazyColumn inside the box. For example, a 500dp box gives
            // viewWidth 500dp.
            viewWidth = maxWidth

            // The end padding equals the scrollbar thickness, so list content does not sit under
            // the scrollbar drawn at the box's end edge.
            LazyColumn(
                modifier = Modifier
                    .padding(end = inpLocalScrollbarStyle.current.thickness)
                    .pointerInput(key1 = Unit) {
                        // Tapping outside a field clears the focus
                        detectTapGestures(onTap = { focusManager.clearFocus() })
                    },
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This item is always added to the list. The banner inside appears only while
                // syncErrorMessage is non-null.
                item {
                    if (syncErrorMessage != null) {
                        SyncErrorMessageView(
                            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                            errorMessage = syncErrorMessage
                        )
                    }
                }

                // The date column is shown only when examDate has visible text. Null and blank
                // values both hide the whole block, label included, and it is aligned to the end
                // edge.
                item {
                    if (!examDate.isNullOrBlank()) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.End
                        ) {
                            Text(
                                stringResource(Res.string.date_of_exam),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                examDate,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // ImeAction.Next moves keyboard focus onward from this field. The reference code
                // is the only plain text field here that uses a single line.
                item {
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = referenceCode ?: "",
                        placeholder = stringResource(Res.string.reference_code_text),
                        onValueChange = { onReferenceCodeChanged(it) },
                        keyboardType = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                }
                // This is the only selector that gets an error message. The add and clear actions
                // are passed on unchanged to the caller's patient callbacks.
                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        selection = patientName ?: "",
                        errorMessage = patientErrorMessage,
                        placeholder = stringResource(Res.string.patient_text),
                        onAddEntity = onPatientChangeRequest,
                        onClearSelection = onPatientClearAction
                    )
                }
                // Same pattern as the patient selector, with no error slot. A null name shows an
                // empty selection.
                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        selection = responsible ?: "",
                        placeholder = stringResource(Res.string.responsible_text),
                        onAddEntity = onResponsibleChangeRequest,
                        onClearSelection = onResponsibleClearAction
                    )
                }
                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        selection = requestor ?: "",
                        placeholder = stringResource(Res.string.requestor_text),
                        onAddEntity = onRequestorChangeRequest,
                        onClearSelection = onRequestorClearAction
                    )
                }
                item {
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        selection = establishment ?: "",
                        placeholder = stringResource(Res.string.establishment_text),
                        onAddEntity = onEstablishmentChangeRequest,
                        onClearSelection = onEstablishmentClearAction
                    )
                }
                // A fixed 120dp height with singleLine off lets the comments wrap inside a box of
                // that size. minLines is set to 2.
                item {
                    CustomTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        value = comments ?: "",
                        placeholder = stringResource(Res.string.comments_text),
                        onValueChange = { onCommentsChanged(it) },
                        keyboardType = KeyboardOptions(imeAction = ImeAction.Next),
                        minLines = 2,
                        singleLine = false,
                    )
                }
                // Medication is the last input, so it uses ImeAction.Done instead of Next.
                item {
                    CustomTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        value = medication ?: "",
                        placeholder = stringResource(Res.string.medication_text),
                        onValueChange = { onMedicationChanged(it) },
                        keyboardType = KeyboardOptions(imeAction = ImeAction.Done),
                        minLines = 2,
                        singleLine = false,
                    )
                }

                // When both lists are empty, the "no analysis" text appears only if an analysis
                // can be started, and otherwise nothing is shown here. When either list has
                // entries, a header comes first, then every remote report and then every local
                // report.
                if (remoteReports.isEmpty() && localReports.isEmpty()) {
                    if (canStartAnalysis) {
                        item {
                            Text(
                                stringResource(Res.string.no_analysis_found_text),
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                } else {
                    // Reports header
                    item {
                        // This header is emitted once, only in the non-empty branch, above both
                        // report groups.
                        Text(
                            stringResource(Res.string.reports_header_text),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    // Remote reports
                    items(remoteReports) { item ->
                        EcgRecordProfileViewRemoteReportItem(
                            remoteReport = item,
                            hasUnreadMessages = hasUnreadMessages,
                            onOpenChatRequest = onOpenChatRequest,
                            onOpenRequestedReportChatRequest = onOpenRequestedReportChatRequest,
                            onOpenEcgRemoteReportRequest = onOpenEcgRemoteReportRequest,
                            onCancelEcgRemoteReportRequest = onCancelEcgRemoteReportRequest
                        )
                    }

                    // Local reports
                    items(localReports) { report ->
                        EcgRecordProfileViewLocalReportItem(
                            report = report,
                            downloadsProgresses = downloadsProgresses,
                            pdfExportState = pdfExportState,
                            responsible = responsible,
                            isDownloadingRecordData = isDownloadingRecordData,
                            isSelectingPdfPath = isSelectingPdfPath,
                            onOpenAnalysisRequest = onOpenAnalysisRequest,
                            onGenerateEcgLocalReportRequest = onGenerateEcgLocalReportRequest,
                            onDeleteAnalysisRequest = onDeleteAnalysisRequest
                        )
                    }
                }

                // Below 460dp of measured width the two buttons stack vertically, and at 460dp or
                // more they sit side by side. For example, a width of 400dp gives a column and
                // 600dp gives a row. Before the first measure the width is 0dp, so the buttons
                // start in a column.
                item {
                    val changeOrientation = viewWidth < 460.dp
                    // Animates between the button group and nothing as canStartAnalysis changes.
                    // When it is false, no buttons are shown at all.
                    AnimatedContent(
                        targetState = canStartAnalysis
                    ) { targetState ->
                        if (targetState) {
                            RowOrColumn(
                                isColumn = changeOrientation,
                                horizontalAlignment = HorizontalOrVerticalAlignment.Center,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // canRequestReport only enables or disables the button, which
                                // stays visible either way. The inner AnimatedContent animates the
                                // switch between the two states.
                                AnimatedContent(targetState = canRequestReport) { targetState ->
                                    Button(
                                        onClick = onRequestReport,
                                        enabled = targetState
                                    ) {
                                        Text(stringResource(Res.string.request_report_button_text))
                                    }
                                }

                                // Passing null asks the caller to begin a new analysis, while
                                // local report rows pass their own EcgReportItem to the same
                                // callback. The button is disabled while record data is
                                // downloading.
                                Button(
                                    onClick = { onOpenAnalysisRequest(null) },
                                    enabled = !isDownloadingRecordData
                                ) {
                                    Text(stringResource(Res.string.start_analysis_button))
                                }
                            }
                        }
                    }
                }
            }

            // Drawn after the list inside the same box, so it is layered on top and sits at the
            // end edge, in the gutter that the list's padding leaves free.
            InpScrollbarView(
                modifier = Modifier.align(Alignment.CenterEnd),
                adapter = scrollbarAdapter,
                isDrawerScrollbar = true
            )
        }
    }
}

/**
 * Draws one remote report row. It receives the screen-wide hasUnreadMessages flag, which is the
 * same value for every row. Its chat and cancel callbacks are typed to the Reported or Requested
 * subtype, so a row can only call the ones that match its report's state. The open-report callback
 * takes a String instead of a report.
 */
@Composable
private fun EcgRecordProfileViewRemoteReportItem(
    remoteReport: TelemedicineReportRequest,
    hasUnreadMessages: Boolean,
    onOpenChatRequest: (TelemedicineReportRequest.Reported) -> Unit,
    onOpenRequestedReportChatRequest: (TelemedicineReportRequest.Requested) -> Unit,
    onOpenEcgRemoteReportRequest: (String) -> Unit,
    onCancelEcgRemoteReportRequest: (TelemedicineReportRequest.Requested) -> Unit
) {
}

/**
 * Draws one local report row. It receives the full Uuid-keyed progress and PDF export maps rather
 * than the entries for this report, along with the record's responsible name and the downloading
 * and path-selection flags. Its open, generate and delete callbacks take the report or a Uuid.
 */
@Composable
private fun EcgRecordProfileViewLocalReportItem(
    report: EcgReportItem,
    downloadsProgresses: Map<Uuid, SyncDownloadProgress>,
    pdfExportState: Map<Uuid, PdfExportState>,
    responsible: String?,
    isDownloadingRecordData: Boolean,
    isSelectingPdfPath: Boolean,
    onOpenAnalysisRequest: (EcgReportItem?) -> Unit,
    onGenerateEcgLocalReportRequest: (Uuid) -> Unit,
    onDeleteAnalysisRequest: (EcgReportItem) -> Unit
) {
}
