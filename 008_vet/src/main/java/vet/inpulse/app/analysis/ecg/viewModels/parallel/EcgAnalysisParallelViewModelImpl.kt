/*
 * Adapts an EcgAnalysisService into the state of a parallel multi-lead ECG chart: the selected
 * leads, speed, gain and the visible index range. The derived flows combine service flows with
 * this local state and run eagerly in the supplied scope, so they hold a value before anyone
 * collects them. The chart works in down-sampled indexes, and most selection queries convert them
 * to original sample indexes with the service's current waveformsInfos before calling the service.
 * An init collector copies the record's leads into the selection. Notifications and
 * chart-to-module navigation are handed to the injected delegates.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformScrollStateImpl
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType

/**
 * Notification and navigation members come from the constructor delegates, so tests can pass their
 * own implementations instead of the defaults.
 */
class EcgAnalysisParallelViewModelImpl(
    private val service: EcgAnalysisService,
    private val scope: CoroutineScope,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
    moduleNavigator: EcgAnalysisModuleNavigatorFromChart = DefaultEcgAnalysisModuleNavigatorFromChart(),
) : EcgAnalysisParallelViewModel,
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
    EcgAnalysisModuleNavigatorFromChart by moduleNavigator,
    KoinComponent {
    /**
     * The Koin lookup is lazy, but the chartData initializer reads useCabreraSystem during
     * construction, so AppPreferences must be registered in Koin before this class is built.
     */
    private val preferences: AppPreferences by inject()
    /**
     * Starts with every bipolar and monopolar lead; the init collector then replaces this with the
     * record's leads.
     */
    override val selectedLeads: MutableStateFlow<Set<EcgLead>> = MutableStateFlow(EcgLead.getBipolars() + EcgLead.getMonopolars())
    /**
     * Only the selected leads are charted, in standard or Cabrera order as the preference says.
     */
    override val chartData: StateFlow<List<OfflineEcgChartData>> = combine(
        service.chartData,
        selectedLeads,
        preferences.useCabreraSystem,
    ) { chartData, leads, useCabrera ->
        buildChartData(chartData, leads, useCabrera)
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )
    override val recordLeads: StateFlow<Set<EcgLead>> = service.recordLeads
    override val speed: MutableStateFlow<EcgSpeed> = MutableStateFlow(
        EcgSpeed.default
    )
    override val gain: MutableStateFlow<EcgGain> = MutableStateFlow(
        EcgGain.default
    )
    /**
     * 500f is shown only until the first mapped value of waveformsInfos arrives.
     */
    override val chartSamplingFrequency: StateFlow<Float> = service.waveformsInfos
        .map { it.chartSamplingFrequency }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = 500f
        )
    /**
     * Stays 0..0 until the chart reports its range through updateVisibleChartIndexes.
     */
    override val chartVisibleIndexes: MutableStateFlow<IntRange> = MutableStateFlow(0..0)
    /**
     * Recomputed whenever the HRV data, the visible range or the waveform infos change, so
     * scrolling alone updates the heart rate.
     */
    override val currentChartHeartRate: StateFlow<Int?> = combine(
        service.hrvData,
        chartVisibleIndexes,
        service.waveformsInfos,
    ) { hrvData, visibleIndexes, waveformsInfos ->
        // A null result reaches the UI as-is, matching the initial value before any data arrives.
        // With no waveform sizes the visible range cannot be mapped onto the original samples.
        if (waveformsInfos.waveformsSizes.isEmpty()) {
            null
        } else {
            // The visible range is first mapped from down-sampled to original indexes, so the
            // heart rate is measured over the original samples.
            hrvData.getRegionHeartRate(
                convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(visibleIndexes, waveformsInfos),
                waveformsInfos.waveformsSizes
            )
        }
    }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = null
        )
    override val waveformScrollState: WaveformScrollStateImpl = WaveformScrollStateImpl()
    override val chartVerticalSquares: Int = 36

    override val ecgDataType: StateFlow<EcgDataType> = service.ecgDataType

    override val isZoomAutomatic: MutableStateFlow<Boolean> = MutableStateFlow(true)

    override val segmentationAiModel: StateFlow<SegmentationTrainedModelType> = service.segmentationAiModel

    override val showRPeaks: MutableStateFlow<Boolean> = MutableStateFlow(true)

    override fun setShowRPeaks(value: Boolean) {
        // update with a constant replaces the value whatever it was, and a StateFlow emits only
        // when the new value differs from the old one.
        showRPeaks.update { value }
    }

    override fun updateSpeed(speed: EcgSpeed) {
        this.speed.update { speed }
    }

    override fun updateGain(gain: EcgGain) {
        this.gain.update { gain }
    }

    override fun updateVisibleChartIndexes(downSampledAbsoluteIndexes: IntRange) {
        chartVisibleIndexes.update { downSampledAbsoluteIndexes }
    }

    private val parallelRulerEnabled = MutableStateFlow(true)

    /**
     * An empty set is ignored, so at least one lead always stays charted; this also keeps the
     * current selection if recordLeads emits an empty set.
     */
    override fun setSelectedLeads(leads: Set<EcgLead>) {
        if (leads.isNotEmpty()) {
            selectedLeads.update { leads }
        }
    }

    /**
     * The page uses the lead, speed and gain values current at call time; the service receives the
     * down-sampled range as given.
     */
    override fun screenShotAndAddToReport(
        downSampledAbsoluteIndexes: IntRange,
        pageOrientation: PageOrientation,
        chartLines: Int
    ) {
        service.generateEcgReportParallelPdfPage(
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            leads = selectedLeads.value,
            speed = speed.value,
            gain = gain.value,
            orientation = pageOrientation,
        )
    }

    /**
     * Initializers and init blocks run in source order, so selectedLeads and recordLeads already
     * exist here. Collecting a StateFlow delivers its current value first, and every later
     * emission of recordLeads overwrites any selection made through setSelectedLeads.
     */
    init {
        scope.launch {
            recordLeads.collect { leads -> setSelectedLeads(leads) }
        }
    }

    override fun changeRulerEnabled(enabled: Boolean) {
        parallelRulerEnabled.update { enabled }
    }

    override fun selectionIsOverlappingWaveforms(downSampledAbsoluteIndexes: IntRange): Boolean {
        // Reads waveformsInfos.value at call time, so the conversion uses whatever waveform layout
        // the service holds at that moment; the next two queries follow the same pattern.
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos = service.waveformsInfos.value
        )
        return service.selectionIsOverlappingWaveforms(absoluteIndexes)
    }

    override fun selectionIsOverlappingManagers(downSampledAbsoluteIndexes: IntRange): Boolean {
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos = service.waveformsInfos.value
        )
        return service.selectionIsOverlappingManagers(absoluteIndexes)
    }

    override fun getNumberOfComplexesInSelection(downSampledAbsoluteIndexes: IntRange): Int {
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos = service.waveformsInfos.value
        )
        return service.getNumberOfComplexesInSelection(absoluteIndexes)
    }

    override fun createMorphologyAnalysis(downSampledAbsoluteIndexes: IntRange, shouldBePromediated: Boolean) {
        // The range goes to the service in down-sampled indexes, with no conversion here.
        service.createMorphologyAnalysis(downSampledAbsoluteIndexes, shouldBePromediated)
    }

    override fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean {
        // The index is passed on unchanged, while selectMorphologyAnalysisFromIndex below converts
        // its index first.
        return service.hasMorphologyAnalysisToIndex(absoluteIndex)
    }

    override fun selectMorphologyAnalysisFromIndex(downSampledAbsoluteIndex: Int) {
        // Converts a single down-sampled index to its original index with the same current
        // waveformsInfos snapshot.
        val absoluteIndex = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
            downSampledAbsoluteIndex,
            waveformsInfos = service.waveformsInfos.value,
        )
        service.selectMorphologyAnalysisFromIndex(
            absoluteIndex = absoluteIndex,
        )
    }
}
