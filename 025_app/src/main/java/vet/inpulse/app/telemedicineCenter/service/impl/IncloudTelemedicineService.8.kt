package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlin.uuid.Uuid
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.util.generateReportPdfFilePath
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.isCausedByNetworkError
import vet.inpulse.shared.utils.md5

class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val dataFileUploader: DataFileUploaderApi,
    private val fileCache: EcgAnalysisFileCache,
    private val reportsFolder: Path,
) : KoinComponent, TelemedicineService {

    /**
     * This scope is not tied to the caller, so work launched here keeps running after sendReport
     * returns.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val fileSystem = FileSystem.SYSTEM
    private val logger: LoggerInterface = get()
    private val json: Json = get()

    override suspend fun sendReport(
        id: Uuid,
        centerId: Uuid,
        message: String
    ): SendReportResult {
        // Make sure the remote report request is locked
        logger.d { "Grantee the remote report request is locked for user " }
        val lockResult = lockRemoteReport(id, centerId)
        lockResult.error?.let { error ->
            val shouldReturn = ((error as? ApiError.EndpointError)?.cause as? IncloudLockRemoteReportRequestError) !is IncloudLockRemoteReportRequestError.AlreadyLocked
            if (shouldReturn) {
                return if (error is ApiError.NetworkError) {
                    SendReportResult.Failed.NoConnection
                } else {
                    SendReportResult.Failed.FailedToLock(error)
                }
            }
        }

        // Find the dto of the report request
        val dto = findIncloudTelemedicineReportRequestDTO(id)
            ?: return SendReportResult.Failed.ReportRequestNotFound

        // Build the pdf report if necessary and make sure it exists
        val reportFilePath = generateReportPdfFilePath(id, reportsFolder)
        if (!fileSystem.exists(reportFilePath)) {
            val result = buildEcgReportPdf(id, reportFilePath)
            // A Success result is not trusted alone. The file must also exist on disk, because the
            // upload below reads it.
            val failed = result is BuildPdfResult.Failed || !fileSystem.exists(reportFilePath)
            if (failed) {
                return SendReportResult.Failed.FailedToBuildPdf(result)
            }
        }

        logger.d { "Sending report with id: $id" }

        // Upload ecg json analysis
        val reportJson = fileCache.loadEcgAnalysisJson(id)
            ?: return SendReportResult.Failed.FailedToLoadReportJson
        // A cache entry that does not decode is reported the same way as a missing one.
        val ecgReport = try {
            json.decodeFromString<EcgReport>(reportJson)
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to decode ecg report from cache with id $id" }
            return SendReportResult.Failed.FailedToLoadReportJson
        }
        val examId = ecgReport.examId
            ?: return SendReportResult.Failed.FailedToLoadReportJson
        val reportBuffer = Buffer().also {
            it.writeUtf8(reportJson)
        }
        val uploadAnalysisResult = waitForUploadCompletion(
            dataFileUploader.uploadTelemedicineEcgAnalysis(
                chatId = dto.telemedicineCenterId,
                examId = examId,
                reportId = ecgReport.id,
                reportStream = reportBuffer,
                size = reportBuffer.size,
                md5 = md5(reportBuffer.peek()),
            )
        )
        // The early return smart-casts uploadAnalysisResult to Completed, which gives access to
        // its url below.
        if (uploadAnalysisResult !is UploadProgress.Completed) {
            // Only a Failed result whose error is network-caused maps to NoConnection. Any other
            // state that is not Completed counts as an analysis upload failure.
            return if ((uploadAnalysisResult as? UploadProgress.Failed)?.error
                    ?.let(::isCausedByNetworkError) == true
            ) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToUploadAnalysis
            }
        }

        // Upload ecg pdf report
        val pdfSize = fileSystem.metadata(reportFilePath).size
        // use() closes the file source once the upload has finished or failed.
        val uploadPdfResult = fileSystem.source(reportFilePath).buffer().use { buffer ->
            waitForUploadCompletion(
                dataFileUploader.uploadTelemedicineEcgReportPdf(
                    chatId = dto.telemedicineCenterId,
                    examId = examId,
                    reportId = ecgReport.id,
                    reportStream = buffer,
                    size = pdfSize,
                    md5 = md5(buffer.peek()),
                )
            )
        }
        // As above, uploadPdfResult is Completed past this check, so its url is available.
        if (uploadPdfResult !is UploadProgress.Completed) {
            return if ((uploadPdfResult as? UploadProgress.Failed)?.error
                    ?.let(::isCausedByNetworkError) == true
            ) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToUploadPdf
            }
        }

        // Send report
        val reportDTO = IncloudSendReportDto.V1(
            id = id,
            date = ecgReport.reportDate,
            conclusion = ecgReport.conclusion,
            comments = ecgReport.comments,
            ecgAnalysisRemoteUrl = uploadAnalysisResult.url,
            reportRemoteUrl = uploadPdfResult.url,
            sendMessage = message,
        )
        // The report is sent only after both uploads have completed, so both remote URLs are set.
        val response = api.sendReport(centerId, reportDTO)
        response.error?.let { error ->
            return if (error is ApiError.NetworkError) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToSendReport(error)
            }
        }

        // Refresh the finished remote reports asynchronously
        scope.launch {
            // The child launch runs alongside the refresh rather than before it.
            launch {
                sendReportInnerLaunch()
            }
            refreshFinishedRemoteReportsKeepingScope()
        }

        return SendReportResult.Success
    }

}
