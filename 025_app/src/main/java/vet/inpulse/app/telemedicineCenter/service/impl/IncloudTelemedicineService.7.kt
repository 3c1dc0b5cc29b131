package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.pdf.ecg.EcgReportPdfManager
import vet.inpulse.app.shared.pdf.ecg.waitBuildPdfFinished
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.log.LoggerInterface

class IncloudTelemedicineService(
    private val dataFileUploader: DataFileUploaderApi,
    private val fileCache: EcgAnalysisFileCache,
    private val recordDataFolder: Path,
    internal val logger: LoggerInterface
) : TelemedicineService, KoinComponent {

    /**
     * Builds the ECG report PDF for a telemedicine report: it downloads the record data and
     * analysis, loads the analysis infos and the report, generates the PDF and waits for the result.
     */
    override suspend fun buildEcgReportPdf(
        id: Uuid,
        outputFile: Path
    ): BuildPdfResult {
        // An unknown id returns ReportRequestNotFound before anything is logged or downloaded.
        val incloudTelemedicineReportRequestDTO = findIncloudTelemedicineReportRequestDTO(id)
            ?: return BuildPdfResult.Failed.ReportRequestNotFound

        logger.d { "Building ECG report PDF for report ID: $id" }

        val resultDownload =
            downloadRecordDataAndAnalysis(incloudTelemedicineReportRequestDTO, true)

        // Download failures return early without updating buildPdfState. Only failures from
        // loading onwards are published there.
        if (resultDownload is DownloadRecordDataAndAnalysisResult.Failed) {
            return when (resultDownload) {
                DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis -> BuildPdfResult.Failed.FailedToDownloadAnalysis
                DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData -> BuildPdfResult.Failed.FailedToDownloadRecordData
            }
        }

        val ecgAnalysisRepository = TelemedicineEcgAnalysisRepository(
            incloudTelemedicineReportRequestDTO,
            dataFileUploader,
            fileCache,
            recordDataFolder
        )

        val resultInfo = ecgAnalysisRepository.loadEcgAnalysisRecordInfo()

        resultInfo.onFailure { error ->
            logger.e(error) { "Failed to load analysis infos; reportId = ${incloudTelemedicineReportRequestDTO.id}" }
        }

        // Failing to load the analysis info is fatal. The error is pushed into buildPdfState
        // before returning, so observers of that state see the failure too.
        val analyzeRecordModel = resultInfo.getOrNull() ?: run {
            val error = EcgReportPdfState.Error.FailedToLoadAnalysis
            buildPdfState.update { error }
            return BuildPdfResult.Failed.FailedToBuildPdf(error)
        }

        val resultAnalysisReport = ecgAnalysisRepository.loadEcgReportAndCardio()

        resultAnalysisReport.onFailure { error ->
            logger.e(error) { "Failed to load ecg report; reportId = ${incloudTelemedicineReportRequestDTO.id}" }
        }

        // A failed report load is not fatal. The PDF is still built, with a null report and a null
        // cardiologist.
        val analysisReport = resultAnalysisReport.getOrNull()

        // Every state the flow emits is copied into buildPdfState, so progress is visible while
        // the wait runs.
        val model = get<EcgReportPdfManager>().buildFullPdfFromDefinition(
            reportId = id,
            analysisRecord = analyzeRecordModel,
            analysisReport = analysisReport?.first,
            cardiologist = analysisReport?.second,
            images = emptyList(),
            outputFile = outputFile
        ).onEach { state ->
            buildPdfState.update { state }
        }

        return when (val result = waitBuildPdfFinished(model)) {
            is EcgReportPdfState.Generated -> {
                BuildPdfResult.Success
            }

            is EcgReportPdfState.Error -> {
                BuildPdfResult.Failed.FailedToBuildPdf(result)
            }

            // Generating is not a finished state and is not expected after the wait. If it arrives
            // here, error() throws IllegalStateException.
            EcgReportPdfState.Generating -> error("Unexpected state: $result")
        }
    }
}
