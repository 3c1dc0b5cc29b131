/*
 * Builds a Koin module that wires the ECG analysis feature from settings captured when the module
 * is created. One service manager instance is shared as a singleton, and one morphology creator
 * wraps a segmentation model resolved from the container. Repositories and PDF services are
 * factories built on each request from positional parameters, so callers must pass arguments in
 * the order each block reads them. Every view-model factory asks the manager for the parent
 * analysis view model and returns it or one of its children, so all of them fail unless the
 * manager holds a view model for the given id.
 */
package vet.inpulse.app.analysis

import kotlin.uuid.Uuid

import okio.Path

import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.module

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.impl.AiEcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.impl.EcgAnalysisServiceManagerImpl
import vet.inpulse.app.analysis.ecg.services.impl.EcgReportPdfServiceImpl
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.repository.OrganizationEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.shared.repository.FileCache

fun analysisKoinModule(settings: InpulseSettings) = module {
    // The bind makes this same singleton also answer requests for EcgAnalysisStarter; both report
    // folders are read from settings once, when the instance is first created.
    single<EcgAnalysisServiceManager> {
        EcgAnalysisServiceManagerImpl(
            settings.ecgReportsFolder,
            settings.ecgReportsTelemedFolder
        )
    } bind EcgAnalysisStarter::class

    single<EcgMorphologyAnalysisCreator> {
        // Resolved only once, on the first request, because the enclosing definition is a
        // singleton.
        val segmentationModel: EcgSegmentationModel = get()
        AiEcgMorphologyAnalysisCreator(segmentationModel)
    }

    // Parameters: source first, then source-specific arguments by position
    factory<EcgAnalysisRepository> { parameters ->
        when (parameters.get<EcgAnalysisSource>(0)) {
            // Expects parameters (source, recordId, reportId), so index 1 and 2 must both hold
            // Uuid values or parameters.get fails at resolution time.
            EcgAnalysisSource.ORGANIZATION -> {
                val recordId: Uuid = parameters.get(1)
                val reportId: Uuid = parameters.get(2)
                val clientDataRepository: ClientDataRepository = get()
                val recordDataFolder: Path = settings.recordDataFolder
                // Each of these container lookups runs on every resolution, because the enclosing
                // definition is a factory.
                val authenticationManager = get<AuthenticationManager>()
                OrganizationEcgAnalysisRepository(
                    recordId,
                    reportId,
                    clientDataRepository,
                    recordDataFolder,
                    authenticationManager
                )
            }
            // Expects only (source, dto); unlike the organization branch, it stores files under
            // the telemedicine record folder.
            EcgAnalysisSource.TELEMEDICINE -> {
                val dto = parameters.get<IncloudTelemedicineReportRequestDTO>(1)
                val api: DataFileUploaderApi = get()
                val fileCache: EcgAnalysisFileCache = get()
                TelemedicineEcgAnalysisRepository(dto, api, fileCache, settings.recordDataTelemedFolder)
            }
        }
    }

    // Destructuring is positional, so callers must pass analysisId, reportsDataFolder and
    // analysisRepository in exactly this order; the repository comes from the caller and is not
    // resolved here.
    factory<EcgReportPdfService> { (analysisId: Uuid, reportsDataFolder: Path, analysisRepository: EcgAnalysisRepository) ->
        val pdfBuilder : EcgReportPdfBuilder = get()
        val pdfMerger: PdfMerger = get()
        val pdfToImageConverter: PdfToImageConverter = get()
        val fileCache: FileCache = get()
        val stringsRepository: StringsRepository = get()
        val staticDataConnector: StaticDataDBConnector = get()

        // The constructor takes the repository before the folder, the reverse of the parameter
        // order above.
        EcgReportPdfServiceImpl(
            analysisId,
            analysisRepository,
            reportsDataFolder,
            pdfBuilder,
            pdfMerger,
            pdfToImageConverter,
            fileCache,
            stringsRepository,
            staticDataConnector,
        )
    }

    // Nothing is created here; the result is whatever the manager returns for analysisId, and
    // requireNotNull throws IllegalArgumentException when that is null.
    factory<EcgAnalysisViewModel> { (analysisId: Uuid) ->
        requireNotNull(get<EcgAnalysisServiceManager>().getAnalysisViewModelOrNUll(analysisId))
    }
    // Each child factory resolves the parent again with the same id through parametersOf and reads
    // a single property, so it fails the same way when the manager has no view model for that id.
    factory<EcgAnalysisMiniHolterViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.miniHolterViewModel
    }
    factory<EcgAnalysisParallelViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.parallelViewModel
    }
    factory<EcgAnalysisMorphologyViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.morphologyViewModel
    }
    factory<EcgAnalysisHrvViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.hrvViewModel
    }
    factory<EcgAnalysisReportConclusionViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.reportConclusionViewModel
    }
    // The parent is looked up again on every resolution, so nothing is cached in this module
    // between child requests.
    factory<EcgAnalysisReportChartsViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> { parametersOf(analysisId) }.reportChartsViewModel
    }
}
