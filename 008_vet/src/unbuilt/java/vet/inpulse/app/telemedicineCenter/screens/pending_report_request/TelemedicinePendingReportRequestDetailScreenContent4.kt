/*
 * Renders the detail screen for a pending telemedicine report request as composable content that
 * takes the surrounding padding. The class keeps State and MutableState objects supplied by
 * whoever creates it, and reads each value during composition so that Compose recomposes the view
 * when they change. User actions go back two ways. PDF export, and locking when the exam is not
 * yet locked for this user, call the settings export helper or the view model directly. Replace,
 * unlock and cancel only set MutableState flags that are shared with the creator of this object.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private class TelemedicinePendingReportRequestDetailScreenContent4(
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val incloudDtoDelegate: State<IncloudTelemedicineReportRequestDTO?>,
    private val patientNameDelegate: State<String?>,
    private val examDateTimeDelegate: State<Long?>,
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
    private val isLockedForMeDelegate: State<Boolean>,
    private val isUrgentDelegate: State<Boolean>,
    private val isLockOrUnlockInProgressDelegate: State<Boolean>,
    private val isCancelInProgressDelegate: State<Boolean>,
    private val isSendingReportInProgressDelegate: State<Boolean>,
    private val isExportingPdfInProgressDelegate: State<Boolean>,
    private val organizationNameDelegate: State<String?>,
    private val reportDetailsInfoDelegate: State<ReportDetailsInfo?>,
    private val requestDateDelegate: State<Long?>,
    private val hasLocalAnalysisDelegate: State<Boolean>,
    private val recordDataDownloadProgressDelegate: State<SyncDownloadProgress?>,
    private val analysisDownloadProgressDelegate: State<SyncDownloadProgress?>,
    private val pdfStateDelegate: State<EcgReportPdfState?>,
    private val isSelectingPdfPathDelegate: MutableState<Boolean>,
    private val showReplaceReportDialogDelegate: MutableState<Boolean>,
    private val showUnlockExamDialogDelegate: MutableState<Boolean>,
    private val showCancelExamDialogDelegate: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {

    // The dto is read only when export is tapped. Its ecgRecordInfo is cast to V1 to get refCode,
    // so a null dto or any other record version makes the tap do nothing. The two callbacks set the
    // path-selecting flag true and then false around path selection.
    @Composable
    override fun invoke(
        paddingValues: PaddingValues,
    ) {
        // Fills the available space and insets it by the padding passed in. Without the padding
        // call, the view would extend into the space that the padding reserves.
        val modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        // isReportReady is fixed to false and cancelReason to null on every composition. The other
        // flags and values come from the current state values read here, so a change to any of
        // them recomposes this call. Values read inside the callbacks, by contrast, are taken when
        // the user taps.
        TelemedicineReportRequestDetailView(
            modifier = modifier,
            isLockedForMe = isLockedForMeDelegate.value,
            isReportReady = false,
            isUrgent = isUrgentDelegate.value,
            isLockingOrUnlocking = isLockOrUnlockInProgressDelegate.value,
            isCanceling = isCancelInProgressDelegate.value,
            isSendingReportInProgress = isSendingReportInProgressDelegate.value,
            isExportingPdfInProgress = isExportingPdfInProgressDelegate.value,
            cancelReason = null,
            organizationName = organizationNameDelegate.value,
            reportDetailsInfo = reportDetailsInfoDelegate.value,
            requestDate = requestDateDelegate.value,
            hasLocalAnalysis = hasLocalAnalysisDelegate.value,
            recordDataDownloadProgress = recordDataDownloadProgressDelegate.value,
            analysisDownloadProgress = analysisDownloadProgressDelegate.value,
            pdfState = pdfStateDelegate.value,
            requestExportPdf = {
                val dto = incloudDtoDelegate.value
                val recordInfo = dto?.ecgRecordInfo as? EcgRecordInfoDTO.V1
                    ?: return@TelemedicineReportRequestDetailView
                val refCode = recordInfo.refCode
                settings.perPlatformExportPdf(
                    scope,
                    recordString,
                    refCode,
                    patientNameDelegate.value,
                    examDateTimeDelegate.value,
                    { isSelectingPdfPathDelegate.value = true },
                    { isSelectingPdfPathDelegate.value = false },
                    viewModel::onPdfExportResult,
                )
            },
            requestReplaceReport = { showReplaceReportDialogDelegate.value = true },
            requestLockOrUnlockReport = {
                if (isLockedForMeDelegate.value) {
                    // When the exam is already locked for this user, no unlock request is sent
                    // from here. Only the dialog flag is raised, and the view model is not called
                    // in this branch.
                    showUnlockExamDialogDelegate.value = true
                } else {
                    // Locking has no confirmation step and goes straight to the view model. Which
                    // branch runs depends on isLockedForMe as read at tap time, not at
                    // composition.
                    viewModel.lockRemoteReport()
                }
            },
            requestCancelRemoteReportAnalysis = { showCancelExamDialogDelegate.value = true },
        )
    }
}
