/*
 * Drives an ECG analysis screen by building one child view model per module (mini holter,
 * parallel, morphology, HRV, report conclusion and report charts) over a shared service, and
 * mostly forwards service state and commands. Its init block starts long-lived collectors that
 * keep the time window, the morphology chart and the long and short waveform charts in step with
 * whichever charts are visible. Saving runs on the scope, reports the outcome as a notification
 * and, on success, emits the analysis id. dispose cancels the scope, which stops those collectors,
 * and then finishes the analysis in the service.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisManagerType
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules.HRV
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules.MINI_HOLTER
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules.MORPHOLOGY
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules.PARALLEL
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules.REPORT
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvTab
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModelImpl
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModelImpl
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModelImpl
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModelImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModelImpl
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModelImpl
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfPageState
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter

/**
 * Each default child view model is built from the same service and scope arguments, so cancelling
 * that scope in dispose also stops their work; children passed in explicitly keep whatever scope
 * they were given. Notification calls are delegated to notificationProducer.
 */
@OptIn(ExperimentalUuidApi::class)
class EcgAnalysisViewModelImpl(
    internal val service: EcgAnalysisService,
    private val pdfToImageConverter: PdfToImageConverter,
    private val fileSystem: FileSystem,
    private val tempDataFolder: Path,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
    override val miniHolterViewModel: EcgAnalysisMiniHolterViewModel = EcgAnalysisMiniHolterViewModelImpl(
        service = service,
        scope = scope,
    ),
    override val parallelViewModel: EcgAnalysisParallelViewModel = EcgAnalysisParallelViewModelImpl(
        service = service,
        scope = scope,
    ),
    override val morphologyViewModel: EcgAnalysisMorphologyViewModel = EcgAnalysisMorphologyViewModelImpl(
        service = service,
        scope = scope,
    ),
    override val hrvViewModel: EcgAnalysisHrvViewModel = EcgAnalysisHrvViewModelImpl(
        service = service,
        scope = scope,
    ),
    override val reportConclusionViewModel: EcgAnalysisReportConclusionViewModel
    = EcgAnalysisReportConclusionViewModelImpl(
        service = service,
        scope = scope,
    ),
    override val reportChartsViewModel: EcgAnalysisReportChartsViewModel = EcgAnalysisReportChartsViewModelImpl(
        service = service,
        pdfToImageConverter = pdfToImageConverter,
        scope = scope,
        fileSystem = fileSystem,
        tempDataFolder = tempDataFolder,
    ),
) : EcgAnalysisViewModel, KoinComponent,
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer {

    private val logger = analysisLogModule.getLogger(this::class)

    internal val stringsRepository: StringsRepository by inject()
    internal val staticData: StaticDataDBConnector by inject()
    // Resolved lazily through Koin, but analysisThemeMode reads it while this object is being
    // constructed, so a Koin definition for AppPreferences must exist before the class is created.
    private val preferences: AppPreferences by inject()

    // Lowest sampling rate across all waveforms; for rates 250 and 500 it is 250. An empty
    // waveform list maps to null and is dropped, so the value stays at the previous one, which is
    // 500 before any non-empty list arrives.
    override val minSamplingFrequency: StateFlow<Float> =
        service.waveformsInfos
            .mapNotNull { items -> items.map { it.samplingRateHz }.minOrNull() }
            .stateIn(scope, SharingStarted.Eagerly, 500f)

    override val electrodeInversionCorrections = service.electrodeInversionCorrections
    // Filled by the first collector in init from the service's record info.
    override val recordInfosViewState = MutableStateFlow(EcgRecordInfosViewState.empty())

    override val state = service.state
    override val ecgReportPdfState = service.ecgReportPdfState
    override val morphologyAnalysisState = service.morphologyAnalysisState

    // Starts on the mini holter, and init switches back to it whenever the service selects a
    // BlankManager morphology manager.
    override val selectedModule = MutableStateFlow(EcgAnalysisModules.MINI_HOLTER)
    override val timeViewState = MutableStateFlow(EcgTimeViewState.empty())

    override val filterPreset = service.filterPreset

    // With no replay, an id emitted while nobody collects is lost; the one-slot buffer lets
    // saveAnalysis hand the id to a slow collector without waiting for it.
    override val onSaved = MutableSharedFlow<Uuid>(extraBufferCapacity = 1)

    // True once every page state is Ready, and also for an empty page map; it reads false until
    // the first map has been processed.
    override val allPdfPagesIsGenerated = service.ecgReportPdfPageStates
        .map { it.values.all { state -> state is EcgReportPdfPageState.Ready } || it.isEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    init {
        scope.launch {
            // A null record info still produces a view state, built with null id, animal and
            // morphology flag.
            service.ecgAnalysisRecordInfo.collect { recordInfo ->
                recordInfosViewState.value = EcgRecordInfosViewState.fromEcgAnalysisRecordInfo(
                    analysisId = recordInfo?.analysisId,
                    animal = recordInfo?.animal,
                    withMorphology = recordInfo?.withMorphology,
                )
            }
        }

        // Keeps the time view in sync with the chart shown by the selected module
        scope.launch {
            // sectionEndPosition takes the waveform at the first HRV visible index, or waveform 0
            // when HRV has no indexes, and is used by the short-term and filtered HRV tabs.
            combineAndCollect(
                selectedModule,
                miniHolterViewModel.chartVisibleIndexes,
                parallelViewModel.chartVisibleIndexes,
                morphologyViewModel.chartVisibleIndexes,
                hrvViewModel.chartVisibleIndexes,
                hrvViewModel.selectedTab,
                service.waveformsInfos,
            ) { module, miniHolterIndexes, parallelIndexes, morphologyIndex, indexes, tab, waveforms ->
                val sectionEndPosition = waveforms.getOrNull(indexes.getOrNull(0) ?: 0)?.endPositionMs

                // Picks the position where the new window starts; any null result, including
                // out-of-range indexes, falls back to 0 through the elvis.
                val endPositionMs = when (module) {
                    // First visible index that maps to an existing waveform; with indexes [7, 2]
                    // and five waveforms, waveform 2's end is used.
                    MINI_HOLTER -> miniHolterIndexes
                        .firstNotNullOfOrNull { waveforms.getOrNull(it)?.endPositionMs }

                    PARALLEL -> {
                        // Negative entries are skipped; if no entry is zero or greater, waveform 0
                        // is used.
                        val firstSelected = parallelIndexes.firstOrNull { it >= 0 }
                        waveforms.getOrNull(firstSelected ?: 0)?.endPositionMs
                    }

                    MORPHOLOGY -> waveforms.getOrNull(morphologyIndex.getOrNull(0) ?: 0)?.endPositionMs
                    HRV -> {
                        when (tab) {
                            EcgAnalysisHrvTab.SHORT_TERM_HRV, EcgAnalysisHrvTab.FILTERED -> sectionEndPosition

                            // Long-term HRV spans the whole record, so the latest-ending waveform
                            // sets the position.
                            EcgAnalysisHrvTab.LONG_TERM_HRV -> waveforms.maxByOrNull { it.endPositionMs }?.endPositionMs
                        }
                    }

                    // The report shows no waveform chart, so the window moves to 0.
                    REPORT -> null
                } ?: 0L

                // Keeps the window's current length and moves its start. For example, a window of
                // 1000 to 6000 (length 5000) with an end position of 12000 becomes 12000 to 17000.
                timeViewState.update { state ->
                    val chunkDuration = state.endPositionMs - state.startPositionMs
                    val startPositionMs = endPositionMs.coerceAtLeast(0)
                    val safeEndPositionMs = (startPositionMs + chunkDuration).coerceAtLeast(chunkDuration)
                    state.copy(
                        startPositionMs = startPositionMs,
                        endPositionMs = safeEndPositionMs,
                    )
                }
            }
        }

        scope.launch {
            morphologyAnalysisState.collect { morphologyState ->
                if (morphologyState is EcgMorphologyAnalysisState.Ready) {
                    // Position, among the morphology waveform infos, of the entry whose
                    // segmentIndex matches the selected segment; indexOfFirst gives -1 when none
                    // matches, which the clamp below turns into chart 0.
                    val morphologyWaveformIndex = morphologyState.morphologyWaveformsInfos.values.indexOfFirst {
                        it.segmentIndex == morphologyState.selectedSegmentIndex
                    }
                    morphologyViewModel.changeWaveformsChart(
                        morphologyWaveformIndex.toInt().coerceAtLeast(0)
                    )
                }
            }
        }

        scope.launch {
            // Falling back to MINI_HOLTER keeps the user off a morphology view that has no manager
            // behind it.
            service.selectedMorphologyAnalysisManager.collect { manager ->
                if (manager is EcgAnalysisManagerType.BlankManager) {
                    selectedModule.update { MINI_HOLTER }
                }
            }
        }

        // Both collectors below write to the mini holter's long chart, so whichever visible-index
        // list changed last decides it; collectLatest drops handling of an older list once a newer
        // one arrives.
        scope.launch {
            launch {
                miniHolterViewModel.chartVisibleIndexes.collectLatest { indexes->
                    val firstIndex = indexes.firstOrNull()
                    if (firstIndex != null) miniHolterViewModel.changeLongWaveformsChart(firstIndex)
                }
            }
            launch {
                parallelViewModel.chartVisibleIndexes.collectLatest { indexes ->
                    val firstIndex = indexes.firstOrNull()
                    // Parallel uses negative indexes for empty selections, so only non-negative
                    // first entries move the chart.
                    if (firstIndex != null && firstIndex >= 0) miniHolterViewModel.changeLongWaveformsChart(firstIndex)
                }
            }
        }

        // HRV's visible indexes carry one entry per short chart: entry 0 drives the mini holter's
        // short chart and entry 1 the parallel one, each in its own collector.
        scope.launch {
            launch {
                hrvViewModel.chartVisibleIndexes.collectLatest { hrvIndexes ->
                    val shortTermFirstIndex = hrvIndexes.getOrNull(0)
                    if (shortTermFirstIndex != null) miniHolterViewModel.changeShortWaveformsChart(shortTermFirstIndex)
                }
            }
            launch {
                hrvViewModel.chartVisibleIndexes.collectLatest { hrvIndexes ->
                    val shortTermFirstIndex = hrvIndexes.getOrNull(1)
                    if (shortTermFirstIndex != null) parallelViewModel.changeShortWaveformsChart(shortTermFirstIndex)
                }
            }
        }
    }

    // Read from preferences while the object is constructed, so toggling the theme changes this
    // flow through AppPreferences rather than through state held here.
    override val analysisThemeMode: StateFlow<ThemeMode> = preferences.ecgAnalysisThemeMode

    override fun toggleAnalysisThemeMode() {
        preferences.toggleEcgAnalysisThemeMode()
    }

    override fun saveAnalysis() {
        // Passing NonCancellable as the job detaches this coroutine from the scope's job, so a
        // dispose that cancels the scope during a save does not cancel the save or its
        // notification.
        scope.launch(NonCancellable) {
            // The report charts view model's page order is passed so the saved report keeps the
            // order the user arranged.
            when (val result = service.saveAnalysis(reportChartsViewModel.pdfPagesOrder)) {
                is SaveEcgReportResult.Success -> {
                    logger.d { "Ecg report saved; analysisId = ${service.analysisId}" }
                    emitNotification(EcgAnalysisViewModelNotifications.AnalysisSaved)
                    // Only the success branch emits on onSaved, and it does so after the
                    // notification.
                    onSaved.emit(service.analysisId)
                }

                is SaveEcgReportResult.Error.LaudistIsEmpty -> {
                    logger.d { "Ecg report laudist is empty; analysisId = ${service.analysisId}" }
                    emitNotification(EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty)
                }

                is SaveEcgReportResult.Error.FailedToPersistLocal -> {
                    logger.d { "Failed to save local ecg report; analysisId = ${service.analysisId}; stackTrace = ${result.error.stackTraceToString()}" }
                    emitNotification(EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal)
                }

                is SaveEcgReportResult.Error.FailedToUploadRemote -> {
                    logger.d { "Failed to upload remote ecg report; analysisId = ${service.analysisId}; stackTrace = ${result.error.stackTraceToString()}" }
                    emitNotification(EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote)
                }
            }
        }
    }

    override fun setSelectedModule(module: EcgAnalysisModules) {
        selectedModule.update { module }
    }

    override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        service.addLeadInversionCorrection(correction)
    }

    // The index refers to the service's current correction list; range handling is left to the
    // service.
    override fun removeLeadInversionCorrection(index: Int) {
        service.removeLeadInversionCorrection(index)
    }

    override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        service.useFilterPreset(preset)
    }

    override fun generateReportPdf(pdfPath: Path) {
        // Uses the same page order as saveAnalysis, so the generated PDF matches the saved report.
        service.generateReportPdf(pdfPath, reportChartsViewModel.pdfPagesOrder)
    }

    override fun dispose() {
        // Cancelling first stops the init collectors and the default children's work before the
        // service finishes the analysis; a save already running keeps going because it was
        // launched with NonCancellable.
        scope.cancel()
        service.finishAnalysis()
    }
}
