/*
 * Shows the details of one finished remote report request and lets the user export its PDF. The
 * class holds Compose State handles from the detail screen and reads each one through a matching
 * helper on TelemedicineFinishedRemoteReportDetailScreen. It passes the results to
 * TelemedicineReportRequestDetailView. A click on export calls perPlatformExportPdf with the
 * settings, scope and record string, plus identifying data from the cloud DTO. It also passes two
 * callbacks that toggle isSelectingPdfPathState, and the view model's setExportedPdf as the final
 * step. isSelectingPdfPathState is the only handle this class writes; every other handle is only
 * read.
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

/**
 * All the view's values come in as State objects, not plain values, so they are read inside invoke
 * when it composes. The export callback reads the DTO, patient name and exam time only when the
 * user clicks.
 */
private class TelemedicineFinishedRemoteReportDetailContent(
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String?,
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
    private val pdfStateState: State<EcgReportPdfState?>,
    private val isSelectingPdfPathState: MutableState<Boolean>,
) {

    /**
     * The caller's padding is applied on top of fillMaxSize, so the view fills the area the caller
     * gives it.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // A null isCanceled is shown as not canceled through the elvis default. The refCode is
        // null if the DTO is null or if its ecgRecordInfo is not the V1 variant, and that null is
        // passed on to the export call. The arguments to perPlatformExportPdf are positional, so
        // their meaning depends on that function's parameter order.
        TelemedicineReportRequestDetailView(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues = paddingValues),
            isLockedForMe = TelemedicineFinishedRemoteReportDetailScreen.isLockedForMe(
                isLockedForMeState
            ),
            isCanceled = TelemedicineFinishedRemoteReportDetailScreen.isCanceled(
                isCanceledState
            ) ?: false,
            isCompletezzaSpontanc = false,
            isExportingPdfInProgress = TelemedicineFinishedRemoteReportDetailScreen.isExportingPdfInProgress(
                isExportingPdfInProgressState
            ),
            cancelReason = TelemedicineFinishedRemoteReportDetailScreen.cancelReason(
                cancelReasonState
            ),
            organizationName = TelemedicineFinishedRemoteReportDetailScreen.organizationName(
                organizationNameState
            ),
            reportDetailsInfo = TelemedicineFinishedRemoteReportDetailScreen.reportDetailsInfo(
                reportDetailsInfoState
            ),
            requestDate = TelemedicineFinishedRemoteReportDetailScreen.requestDate(
                requestDateState
            ),
            hasAnalysis = TelemedicineFinishedRemoteReportDetailScreen.hasAnalysis(
                hasAnalysisState
            ),
            recordDataDownloadProgress = TelemedicineFinishedRemoteReportDetailScreen.recordDataDownloadProgress(
                recordDataDownloadProgressState
            ),
            analysisDownloadProgress = TelemedicineFinishedRemoteReportDetailScreen.analysisDownloadProgress(
                analysisDownloadProgressState
            ),
            pdfState = TelemedicineFinishedRemoteReportDetailScreen.pdfState(pdfStateState),
            onExportPdfClick = {
                perPlatformExportPdf(
                    settings,
                    scope,
                    recordString,
                    (TelemedicineFinishedRemoteReportDetailScreen.incloudDto(
                        incloudDtoState
                    )?.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.refCode,
                    TelemedicineFinishedRemoteReportDetailScreen.patientName(
                        patientNameState
                    ),
                    TelemedicineFinishedRemoteReportDetailScreen.examDateTime(
                        examDateTimeState
                    ),
                    // Flags the destination picker as open while the user chooses where to save
                    {
                        // This writes through the screen's setter rather than setting the
                        // MutableState directly.
                        TelemedicineFinishedRemoteReportDetailScreen.setIsSelectingPdfPath(
                            isSelectingPdfPathState,
                            true
                        )
                    },
                    {
                        // This second callback sets the same flag back to false. When it runs is
                        // decided by perPlatformExportPdf, not here.
                        TelemedicineFinishedRemoteReportDetailScreen.setIsSelectingPdfPath(
                            isSelectingPdfPathState,
                            false
                        )
                    },
                    viewModel::setExportedPdf
                )
            }
        )
    }

}
