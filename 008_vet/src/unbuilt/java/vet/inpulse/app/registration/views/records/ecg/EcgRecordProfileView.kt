/*
 * Renders an ECG record's profile as a scrollable list: a sync error slot, the exam fields (date,
 * reference code, patient, responsible, requestor, establishment, comments, medication), then
 * either a start-analysis item or a reports section. All data arrives as parameters and every edit
 * or action leaves through a callback, so the caller owns the record state. The view itself keeps
 * only the list scroll state, a remembered width and focus handling. One LazyListState drives both
 * the list and the vertical scrollbar drawn over its right edge, which keeps the two in step.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Stateless screen: nullable text fields are passed straight to their item composables, and the
 * two report lists decide which tail of the list is shown.
 */
@OptIn(ExperimentalUuidApi::class)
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
    downloadsProgresses: Map<Uuid, SyncDownloadProgress?>,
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
    // Read once per composition and captured by the tap handler below, which clears focus through
    // it.
    val focusManager: FocusManager = LocalFocusManager.current

    // The same state object goes to the LazyColumn and to the scrollbar adapter, so scrolling
    // either one moves the other.
    val scrollState: LazyListState = rememberLazyListState()
    val scrollbarAdapter: InpVerticalScrollBar = inpRememberLazyListScrollbarAdapter(scrollState)
    // Starts at 0.dp and is overwritten with the box's maxWidth each time the BoxWithConstraints
    // content composes.
    var viewWidth: Dp by remember { mutableStateOf(0.dp) }

    Column(
        modifier = modifier,
    ) {
        // weight(1f) gives the box the Column's remaining height, so the LazyColumn inside gets a
        // bounded height to scroll within.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f),
        ) {
            viewWidth = this.maxWidth

            // The end padding equals the scrollbar thickness, so list items stop short of the
            // scrollbar that is aligned to the box's end edge.
            LazyColumn(
                modifier = Modifier
                    .padding(end = inpLocalScrollbarStyle.current.thickness)
                    .pointerInput(
                        key1 = Unit,
                        block = remember(focusManager) {
                            // Tapping outside the fields drops the keyboard focus
                            PointerInputEventHandler {
                                // The handler is remembered per focusManager and pointerInput is
                                // keyed on Unit, so the same gesture block is reused across
                                // recompositions and is not restarted when other inputs change.
                                detectTapGestures(onTap = { focusManager.clearFocus() })
                            }
                        },
                    ),
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = remember(
                    syncErrorMessage,
                    examDate,
                    referenceCode,
                    onReferenceCodeChanged,
                    patientName,
                    patientErrorMessage,
                    onPatientChangeRequest,
                    onPatientClearAction,
                    responsible,
                    onResponsibleChangeRequest,
                    onResponsibleClearAction,
                    requestor,
                    onRequestorChangeRequest,
                    onRequestorClearAction,
                    establishment,
                    onEstablishmentChangeRequest,
                    onEstablishmentClearAction,
                    comments,
                    onCommentsChanged,
                    medication,
                    onMedicationChanged,
                    remoteReports,
                    localReports,
                    hasUnreadMessages,
                    onOpenChatRequest,
                    onOpenRequestedReportChatRequest,
                    onOpenEcgRemoteReportRequest,
                    onCancelEcgRemoteReportRequest,
                    downloadsProgresses,
                    pdfExportState,
                    isDownloadingRecordData,
                    isSelectingPdfPath,
                    onOpenAnalysisRequest,
                    onGenerateEcgLocalReportRequest,
                    onDeleteAnalysisRequest,
                    canStartAnalysis,
                ) {
                    {
                        // The builder lambda is remembered with every value it reads as a key, so
                        // a new field value or callback produces a new lambda and the list content
                        // is rebuilt. The nine fixed items below always appear first and in this
                        // order.
                        item { SyncErrorItem(syncErrorMessage) }
                        item { ExamDateItem(examDate) }
                        item { ReferenceCodeItem(referenceCode, onReferenceCodeChanged) }
                        item { PatientItem(patientName, patientErrorMessage, onPatientChangeRequest, onPatientClearAction) }
                        item { ResponsibleItem(responsible, onResponsibleChangeRequest, onResponsibleClearAction) }
                        item { RequestorItem(requestor, onRequestorChangeRequest, onRequestorClearAction) }
                        item { EstablishmentItem(establishment, onEstablishmentChangeRequest, onEstablishmentClearAction) }
                        item { CommentsItem(comments, onCommentsChanged) }
                        item { MedicationItem(medication, onMedicationChanged) }
                        // The tail depends on both lists. If both are empty and canStartAnalysis
                        // is false, the list ends at MedicationItem. If both are empty and it is
                        // true, one StartAnalysisItem follows. If either list has entries, a
                        // header is shown and then both lists, even when one of them is empty.
                        if (remoteReports.isEmpty() && localReports.isEmpty()) {
                            if (canStartAnalysis) {
                                item { StartAnalysisItem() }
                            }
                        } else {
                            item { ReportsHeaderItem() }
                            // Remote reports come before local ones. Every remote item gets the
                            // same hasUnreadMessages flag, and no item keys are given, so entries
                            // are identified by their position in the list.
                            items(remoteReports) { report ->
                                RemoteReportItem(
                                    item = report,
                                    unreadMessages = hasUnreadMessages,
                                    onOpenChatRequest = onOpenChatRequest,
                                    onOpenRequestedReportChatRequest = onOpenRequestedReportChatRequest,
                                    onOpenEcgRemoteReportRequest = onOpenEcgRemoteReportRequest,
                                    onCancelEcgRemoteReportRequest = onCancelEcgRemoteReportRequest
                                )
                            }
                            // Each local item gets the full download-progress and PDF-export maps
                            // rather than a single entry. A null responsible is turned into an
                            // empty string by orEmpty before it is passed down.
                            items(localReports) { report ->
                                LocalReportItem(
                                    item = report,
                                    downloadsProgresses = downloadsProgresses,
                                    pdfExportState = pdfExportState,
                                    responsible = responsible.orEmpty(),
                                    isDownloadingRecordData = isDownloadingRecordData,
                                    isSelectingPdfPath = isSelectingPdfPath,
                                    onOpenAnalysisRequest = onOpenAnalysisRequest,
                                    onGenerateEcgLocalReportRequest = onGenerateEcgLocalReportRequest,
                                    onDeleteAnalysisRequest = onDeleteAnalysisRequest
                                )
                            }
                        }
                    }
                },
            )

            // Declared after the LazyColumn in the same box, so it is drawn on top of the list,
            // centred vertically at the end edge.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier
                    .align(
                        alignment = Alignment.CenterEnd,
                    ),
                isVertical = true,
            )
        }
    }
}
