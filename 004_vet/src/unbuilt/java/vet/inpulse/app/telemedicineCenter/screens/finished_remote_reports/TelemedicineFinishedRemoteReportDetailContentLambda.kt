/*
 * Renders the detail body for a finished remote telemedicine report from a fixed set of Compose
 * State handles supplied at construction. Each composition reads those states into plain values
 * and passes them to TelemedicineReportRequestDetailView, so a change to any read state recomposes
 * the body. PDF export is handled lazily: the export lambda reads the report DTO and patient
 * fields only when invoked. It sets isSelectingPdfPathState to true while a directory is being
 * picked and back to false afterwards. Export errors go to the view model's error handler.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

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
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

// Scaffold body of the finished remote report detail screen.
private class TelemedicineFinishedRemoteReportDetailContentLambda(
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val incloudDtoState: State<IncloudTelemedicineReportRequestDTO?>,
    private val patientNameState: State<String?>,
    private val examDateTimeState: State<Long?>,
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel,
    private val isLockedForMeState: State<Boolean>,
    private val isCanceledState: State<Boolean?>,
    private val cancelReasonState: State<TelemedicineReportRequestCancelReason?>,
    private val organizationNameState: State<String?>,
    private val reportDetailsInfoState: State<ReportDetailsInfo?>,
    private val requestDateState: State<Long?>,
    private val hasAnalysisState: State<Boolean>,
    private val recordDataDownloadProgressState: State<SyncDownloadProgress?>,
    private val analysisDownloadProgressState: State<SyncDownloadProgress?>,
    private val isExportingPdfInProgressState: State<Boolean>,
    private val pdfReportState: State<EcgReportPdfState?>,
    private val isSelectingPdfPathState: MutableState<Boolean>,
) {
    /**
     * Because the parameter is PaddingValues, an instance can be passed directly as a Scaffold
     * content lambda. Reading each State's value inside this composable subscribes the composition
     * to it, so an update to any of these states redraws the view with fresh values.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The scaffold's inner padding is applied over the full available size, keeping the
        // content clear of whatever the scaffold reserves around it.
        val modifier = Modifier.fillMaxSize().padding(paddingValues)
        val isLockedForMe = isLockedForMeState.value
        // A null cancel flag is treated as not canceled, so the view always gets a non-null
        // Boolean: null becomes false and true stays true.
        val isCanceled = isCanceledState.value ?: false
        val cancelReason = cancelReasonState.value
        val organizationName = organizationNameState.value
        val reportDetailsInfo = reportDetailsInfoState.value
        val requestDate = requestDateState.value
        // The analysis flag and the two download progress values are passed through unchanged; the
        // progress values may be null.
        val hasAnalysis = hasAnalysisState.value
        val recordDataDownloadProgress =
            recordDataDownloadProgressState.value
        val analysisDownloadProgress =
            analysisDownloadProgressState.value
        val isExportingPdfInProgress =
            isExportingPdfInProgressState.value
        // The PDF state may be null, and is forwarded as is for the view to handle.
        val pdf = pdfReportState.value
        // The view always receives canEdit as false from this screen, whatever the lock or cancel
        // state.
        val canEdit = false
        // Runs only when export is requested, so the DTO and patient fields are read at click
        // time, not captured at composition. If the DTO is null or its record info is not V1, the
        // export runs without a ref code.
        val onExportPdf = {
            val incloudDto = incloudDtoState.value
            val ecgRecordInfo = incloudDto?.ecgRecordInfo as? EcgRecordInfoDTO.V1
            val refCode = ecgRecordInfo?.refCode
            perPlatformExportPdf(
                settings = settings,
                scope = scope,
                string = recordString,
                refCode = refCode,
                patientName = patientNameState.value,
                examDateTime = examDateTimeState.value,
                onPickingDirectoryStart = {
                    isSelectingPdfPathState.value = true
                },
                onPickingDirectoryEnd = {
                    isSelectingPdfPathState.value = false
                },
                pdfExportErrorHandler = viewModel::onPdfExportError,
            )
        }
        // Every argument except onExportPdf is a snapshot taken during this composition.
        // onExportPdf re-reads its state when clicked, so an export uses the DTO that is current
        // at click time, even if the view has not recomposed since.
        TelemedicineReportRequestDetailView(
            modifier = modifier,
            isLockedForMe = isLockedForMe,
            isCanceled = isCanceled,
            canEdit = canEdit,
            isExportingPdfInProgress = isExportingPdfInProgress,
            cancelReason = cancelReason,
            organizationName = organizationName,
            reportDetailsInfo = reportDetailsInfo,
            requestDate = requestDate,
            hasAnalysis = hasAnalysis,
            recordDataDownloadProgress = recordDataDownloadProgress,
            analysisDownloadProgress = analysisDownloadProgress,
            pdf = pdf,
            onExportPdf = onExportPdf,
        )
    }
}
