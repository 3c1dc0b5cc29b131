/*
 * Registers the ECG analysis services and view models with Koin. The service manager, morphology
 * creator, PDF caching builder, PDF model assembler and PDF report manager are singletons, and the
 * report manager is assembled from the caching builder and model assembler declared here. The
 * segmentation model, PDF builder, file cache, strings repository, static-data connector and PDF
 * merger must come from elsewhere in the same Koin container. Every view model factory takes an
 * analysis id and ends up asking the service manager for that analysis.
 */
package vet.inpulse.app.analysis

import kotlin.uuid.Uuid

import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.module

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
import vet.inpulse.app.analysis.ecg.services.impl.AiEcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.impl.EcgAnalysisServiceManagerImpl
import vet.inpulse.app.analysis.ecg.services.impl.EcgReportPdfManagerImpl
import vet.inpulse.app.analysis.ecg.services.impl.EcgReportPdfModelAssemblerImpl
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfCachingBuilder
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.impl.EcgReportPdfCachingBuilderImpl
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder

/**
 * The lambdas capture settings, so the folders and file system handed to the manager are read when
 * it is first resolved, not when this module is built.
 */
fun analysisKoinModule(
    settings: InpulseSettings
) = module {
    // The bind makes this one singleton also answer requests for EcgAnalysisStarter, so both types
    // get the same manager instance.
    single<EcgAnalysisServiceManager> {
        EcgAnalysisServiceManagerImpl(
            settings.recordDataFolder,
            settings.recordDataTelemedFolder,
            settings.tempData,
            settings.fileSystem
        )
    } bind EcgAnalysisStarter::class
    single<EcgMorphologyAnalysisCreator> {
        AiEcgMorphologyAnalysisCreator(get<EcgSegmentationModel>())
    }

    single<EcgReportPdfCachingBuilder> {
        EcgReportPdfCachingBuilderImpl(get<EcgReportPdfBuilder>(), get<EcgAnalysisFileCache>())
    }

    single<EcgReportPdfModelAssembler> {
        EcgReportPdfModelAssemblerImpl(get<StringsRepository>(), get<StaticDataDBConnector>())
    }

    // Koin resolves these dependencies on first get, so the order of the single declarations does
    // not matter.
    single<EcgReportPdfManager> {
        EcgReportPdfManagerImpl(get<EcgReportPdfCachingBuilder>(), get<PdfMerger>(), get<EcgReportPdfModelAssembler>())
    }

    factory<EcgAnalysisViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisServiceManager>().getAnalysisViewModelOrNUll(analysisId) ?: throw IllegalArgumentException("Required value was null.")
    }
    // Each sub-view-model factory resolves the parent EcgAnalysisViewModel for the same id and
    // returns one of its properties. An unknown id therefore fails with the parent's
    // IllegalArgumentException instead of yielding null.
    factory<EcgAnalysisMiniHolterViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.miniHolterViewModel
    }
    factory<EcgAnalysisParallelViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.parallelViewModel
    }
    factory<EcgAnalysisMorphologyViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.morphologyViewModel
    }
    factory<EcgAnalysisHrvViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.hrvViewModel
    }
    factory<EcgAnalysisReportConclusionViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.reportConclusionViewModel
    }
    // As a factory, every injection repeats the manager lookup. For example, two screens asking
    // for the same id each trigger a separate getAnalysisViewModelOrNUll call.
    factory<EcgAnalysisReportChartsViewModel> { (analysisId: Uuid) ->
        get<EcgAnalysisViewModel> {
            parametersOf(analysisId)
        }.reportChartsViewModel
    }
}
