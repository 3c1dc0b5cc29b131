/*
 * Coordinates one ECG analysis screen around a single EcgAnalysisService. It builds the
 * sub-view-models for the mini Holter, parallel, morphology, HRV and report tabs on that service
 * and scope, and passes many of the service's state flows through unchanged. The init block starts
 * long-running collectors, all handed this instance, that follow the service, the selected module
 * and the charts' visible ranges. saveAnalysis maps each save result to a notification, an event
 * flow or the failure dialog. dispose cancels the shared scope first and then finishes the
 * analysis in the service.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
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
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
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
import vet.inpulse.shared.utils.isCausedByNetworkError
import kotlin.uuid.Uuid

/**
 * Each default sub-view-model gets the same service and scope as this one. The default scope uses
 * a SupervisorJob, so one failing top-level collector does not cancel the others. emitNotification
 * and the other NotificationProducer members are delegated to notificationProducer.
 */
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
    override val reportConclusionViewModel: EcgAnalysisReportConclusionViewModel = EcgAnalysisReportConclusionViewModelImpl(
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
) : EcgAnalysisViewModel, KoinComponent, NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer {
    private val logger = analysisLogModule.getLogger(this::class)

    // These Koin injections are lazy and resolve on first access. preferences is read while the
    // object is being built (see analysisThemeMode), so AppPreferences must already be registered
    // in Koin at that point.
    internal val stringsRepository: StringsRepository by inject()
    internal val staticData: StaticDataDBConnector by inject()
    private val preferences: AppPreferences by inject()
    
    // Uses the lowest sampling frequency among the waveforms, e.g. 250 and 500 give 250. minOf
    // throws on an empty list, and the service starts with no waveforms, so empty infos are
    // skipped. The value is 500 until the waveforms are loaded.
    override val minSamplingFrequency: StateFlow<Float> =
        service.waveformsInfos
            .filter { waveformsInfos -> waveformsInfos.analysisWaveformsMetadata.isNotEmpty() }
            .map { waveformsInfos -> waveformsInfos.analysisWaveformsMetadata.minOf { it.samplingFrequency } }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = 500f,
            )

    // These flows are the service's own instances rather than copies, so they follow every change
    // the service makes.
    override val electrodeInversionCorrections: StateFlow<List<ElectrodeInversionCorrectionType>> =
        service.electrodeInversionCorrections

    // Starts with the empty view state and keeps that value until something writes a new one.
    override val recordInfosViewState = MutableStateFlow(EcgRecordInfosViewState.empty())

    override val state = service.state

    override val ecgReportPdfState: StateFlow<EcgReportPdfState> = service.ecgReportPdfState

    override val morphologyAnalysisState: StateFlow<EcgMorphologyAnalysisState> = service.morphologyAnalysisState

    // Starts on the mini Holter module and changes only through setSelectedModule or direct
    // writes. It is also one of the inputs combined in the init block.
    override val selectedModule = MutableStateFlow(EcgAnalysisModules.MINI_HOLTER)

    override val timeViewState = MutableStateFlow(EcgTimeViewState.empty())

    override val filterPreset: StateFlow<EcgAnalysisFiltersPreset> = service.filterPreset

    override val speciesParamsPreset: StateFlow<SpeciesParamsPreset> = service.speciesParamsPreset

    // With no replay, an id emitted while nobody is collecting is lost. The single extra slot lets
    // emit return without waiting for a slow collector, as long as that slot is free.
    override val onSaved = MutableSharedFlow<Uuid>(extraBufferCapacity = 1)

    override val onSavedLocallyOnly = MutableSharedFlow<Uuid>(extraBufferCapacity = 1)

    // True only while a saveAnalysis coroutine runs; its finally block resets it to false.
    private val _isSaving = MutableStateFlow(false)
    override val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Set to true only by the FailedToSave result and cleared by dismissSaveFailedDialog.
    private val _showSaveFailedDialog = MutableStateFlow(false)
    override val showSaveFailedDialog: StateFlow<Boolean> = _showSaveFailedDialog.asStateFlow()

    // Becomes false as soon as any single page is not Generated. all() on an empty list returns
    // true, so an empty page list also counts as fully generated. The value stays false until the
    // first page list arrives.
    override val allPdfPagesIsGenerated: StateFlow<Boolean> = service.ecgReportPdfPageStates
        .map { pageStates -> pageStates.all { it.status is EcgReportPdfStatus.Generated } }
        .stateIn(scope, SharingStarted.Eagerly, false)

    // Writes the preference only; the new mode reaches the UI through analysisThemeMode.
    override fun toggleAnalysisThemeMode() {
        preferences.toggleEcgAnalysisThemeMode()
    }

    // Property initializers declared above this block run first. Each coroutine launched here
    // lives until the scope is cancelled in dispose.
    init {
        scope.launch {
            service.ecgAnalysisRecordInfo.collect(RecordInfosCollector(this@EcgAnalysisViewModelImpl))
        }

        scope.launch {
            // Combines the selected module, each chart's visible indexes, the HRV tab and the
            // waveform infos, and hands them to an updater built on this instance.
            combineAndCollect(
                selectedModule,
                // A chart that has not reported its visible range yet counts as starting at 0.
                miniHolterViewModel.chartVisibleIndexes.map { it ?: NO_VISIBLE_INDEXES },
                parallelViewModel.chartVisibleIndexes.map { it ?: NO_VISIBLE_INDEXES },
                morphologyViewModel.chartVisibleIndexes.map { it ?: NO_VISIBLE_INDEXES },
                hrvViewModel.chartVisibleIndexes.map { it ?: NO_VISIBLE_INDEXES },
                hrvViewModel.selectedTab,
                service.waveformsInfos,
                TimeViewStateUpdater(this@EcgAnalysisViewModelImpl),
            )
        }

        scope.launch {
            morphologyAnalysisState.collect(MorphologyStateCollector(this@EcgAnalysisViewModelImpl))
        }

        scope.launch {
            service.selectedMorphologyAnalysisManager.collect(
                MorphologyScrollCollector(this@EcgAnalysisViewModelImpl)
            )
        }

        // The two child launches run side by side under one parent job. A failure in either child
        // cancels its sibling, but the other top-level collectors are unaffected because of the
        // scope's SupervisorJob.
        scope.launch {
            launch { ModuleRequestsCollection(this@EcgAnalysisViewModelImpl).collect() }
            launch { ScrollRequestsCollection(this@EcgAnalysisViewModelImpl).collect() }
        }
        scope.launch {
            launch { ServiceNotificationsCollection(this@EcgAnalysisViewModelImpl).collect() }
            launch { MergedNotificationsCollection(this@EcgAnalysisViewModelImpl).collect() }
        }
    }

    // Declared after init, so it is read from preferences only after the collectors above have
    // been launched.
    override val analysisThemeMode: StateFlow<ThemeMode> = preferences.ecgAnalysisThemeMode

    // The NonCancellable context detaches this job from the scope's job. A save that is already
    // running therefore keeps going even if dispose cancels the scope.
    override fun saveAnalysis() {
        scope.launch(NonCancellable) {
            _isSaving.update { true }
            try {
                // The page order is read once, at the moment of saving. generateReportPdf uses the
                // same source.
                val result = service.saveAnalysis(
                    pdfPagesOrder = reportChartsViewModel.pdfPagesOrder
                )
                when (result) {
                    is SaveEcgReportResult.Success -> {
                        logger.d { "Ecg report saved; analysisId = ${service.analysisId}" }
                        // On full success, the notification is emitted before the id goes out on
                        // onSaved.
                        emitNotification(EcgAnalysisViewModelNotifications.AnalysisSaved)
                        onSaved.emit(service.analysisId)
                    }

                    is SaveEcgReportResult.SavedLocallyOnly -> {
                        logger.w {
                            "Ecg report saved locally only (cloud failed); analysisId = ${service.analysisId}; stackTrace = ${result.remoteError.stackTraceToString()}"
                        }
                        // A local-only save raises no notification; it only emits the id, and the
                        // cloud error appears only in the log.
                        onSavedLocallyOnly.emit(service.analysisId)
                    }

                    is SaveEcgReportResult.Error.FailedToSave -> {
                        logger.e {
                            "Failed to save ecg report locally AND remotely; analysisId = ${service.analysisId}; local = ${result.localError.stackTraceToString()}; remote = ${result.remoteError?.stackTraceToString()}"
                        }
                        // When both the local and remote saves fail, the dialog is shown instead
                        // of a notification.
                        _showSaveFailedDialog.update { true }
                    }

                    is SaveEcgReportResult.Error.LaudistIsEmpty -> {
                        logger.d { "Ecg report laudist is empty; analysisId = ${service.analysisId}" }
                        emitNotification(EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty)
                    }

                    is SaveEcgReportResult.Error.FailedToPersistLocal -> {
                        logger.d {
                            "Failed to save local ecg report; analysisId = ${service.analysisId}; stackTrace = ${result.error.stackTraceToString()}"
                        }
                        emitNotification(EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal)
                    }

                    is SaveEcgReportResult.Error.FailedToUploadRemote -> {
                        logger.d {
                            "Failed to upload remote ecg report; analysisId = ${service.analysisId}; stackTrace = ${result.error.stackTraceToString()}"
                        }
                        // Upload failures are split in two: an error caused by a network problem
                        // becomes NoConnection, and anything else becomes FailedToUploadRemote.
                        emitNotification(
                            if (result.error.isCausedByNetworkError())
                                EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.NoConnection
                            else
                                EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote
                        )
                    }

                    // No save result was produced, so there is nothing to report.
                    null -> {}
                }
            } finally {
                // Runs on success, on every error branch and on a thrown exception, so isSaving
                // never stays true after the coroutine ends.
                _isSaving.update { false }
            }
        }
    }

    override fun dismissSaveFailedDialog() {
        _showSaveFailedDialog.update { false }
    }

    override fun setSelectedModule(module: EcgAnalysisModules) {
        selectedModule.update { module }
    }

    override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        service.addLeadInversionCorrection(correction)
    }

    override fun removeLeadInversionCorrection(index: Int) {
        service.removeLeadInversionCorrection(index)
    }

    override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        service.useFilterPreset(preset)
    }

    override fun useSpeciesParamsPreset(preset: SpeciesParamsPreset) {
        service.useSpeciesParamsPreset(preset)
    }

    // Uses the same pdfPagesOrder as saveAnalysis, so the generated PDF and the saved report list
    // their pages in one order.
    override fun generateReportPdf(pdfPath: Path) {
        service.generateReportPdf(
            pdfPath = pdfPath,
            pdfPagesOrder = reportChartsViewModel.pdfPagesOrder
        )
    }

    // Cancelling first stops every collector on this scope before the service is told to finish. A
    // save launched with NonCancellable is not stopped by this.
    override fun dispose() {
        scope.cancel()
        service.finishAnalysis()
    }
}

private val NO_VISIBLE_INDEXES = 0..0
