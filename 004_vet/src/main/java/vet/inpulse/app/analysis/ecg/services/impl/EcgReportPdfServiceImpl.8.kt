package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.ranges.IntRange
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.PageOrientation

class EcgReportPdfServiceImpl(
    private val logger: LoggerInterface,
    private val json: Json,
) : EcgReportPdfService {
    @OptIn(ExperimentalUuidApi::class)
    override fun addHrvPageAndBuildPdf(
        reportId: Uuid,
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        orientation: PageOrientation,
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        // Nothing below runs until the returned flow is collected.
        logger.d { "Generating hrv chart page" }

        // The title and interval string are computed against the chart sampling frequency, so they
        // need indexes on the down-sampled scale.
        val downSampledAbsoluteIndexes = absoluteIndexes.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
            waveformsInfos
        )

        val chartTitle = this@EcgReportPdfServiceImpl.getHrvTitle(
            recordInfos = recordInfos,
            indexes = downSampledAbsoluteIndexes,
            samplingFrequency = waveformsInfos.chartSamplingFrequency
        )

        val hrvPage = HrvPage.create(
            chartTitle,
            "",
            hrvData,
            histogramStep,
            minimumHeartRate,
            meanHeartRate,
            maximumHeartRate,
            waveformsInfos
        )

        val contentString = downSampledAbsoluteIndexes.toIntervalString(waveformsInfos.chartSamplingFrequency)

        // The view page keeps the original absolute indexes, while the title and time string use
        // the down-sampled ones.
        val hrvPageAsViewPage = EcgReportViewPage.Hrv(
            id = pageId,
            displayedTimeInterval = absoluteIndexes,
            histogramStep = histogramStep,
            orientation = orientation,
            timeString = contentString,
            minimumHeartRate = minimumHeartRate,
            meanHeartRate = meanHeartRate,
            maximumHeartRate = maximumHeartRate
        )

        val status = EcgReportState.Status.Generating

        val hrvPageAsPdf = EcgReportState.PageAsPdf(
            page = hrvPageAsViewPage,
            status = status,
            // MD5 hex digest of the serialized page
            hash = HrvPage.serializer().run {
                // The hash comes from the JSON of the builder page, so identical page content
                // under the same Json settings always gives the same hex string.
                val serializedString = json.encodeToString(this, hrvPage)
                // The buffered sink must be closed before the digest is read, because bytes still
                // held in its buffer have not reached the hashing sink. Only the digest is kept,
                // since the bytes go to a blackhole sink.
                HashingSink.md5(blackholeSink()).use { hashingSink ->
                    hashingSink.buffer().use { bufferedSink ->
                        bufferedSink.writeUtf8(serializedString)
                    }
                    hashingSink.hash.hex()
                }
            }
        )

        // Both generators return fixed values, so every page built here shares the caller's page
        // id and number.
        buildPdfPages(
            reportId = reportId,
            pdf = hrvPageAsPdf,
            pageIdGenerator = { pageId },
            pageIndexGenerator = { pageNumber },
            pageToByteArrayExecutor = {
                buildHrvPageBytes(reportId = reportId, builderPage = hrvPage)
            }
        )
    }

    override suspend fun mergePdfsToSinglePdf(
        reportId: Uuid,
        generatedPages: List<EcgReportState.PageAsImage>,
        outputFile: Path
    ): Flow<EcgReportPdfState> = flow {
        mergePdfsToSinglePdfFlow(
            generatedPages = generatedPages,
            outputFile = outputFile,
            reportId = reportId
        )
    }
}
