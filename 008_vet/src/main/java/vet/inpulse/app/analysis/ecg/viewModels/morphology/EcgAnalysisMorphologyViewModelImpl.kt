/*
 * Backs the ECG morphology analysis screen by turning service flows into eagerly started
 * StateFlows in the given scope: the chart for one lead, the visible heart rate, and the list and
 * selection of analyses. A collector started in init copies the selected morphology analysis
 * manager's sampling frequency, markers, parameters and complex axis into the analysis* flows. It
 * cancels the previous manager's job before handling the next, so only one manager writes at a
 * time. User actions either set local flows (speed, gain, visible range, managing state) or go to
 * the service or the selected manager, with down-sampled chart indexes converted to original ones
 * where needed.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformScrollStateImpl
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.displayName

/**
 * Notification, chart navigation and module-change calls are delegated to the constructor
 * arguments, and each default is a new instance per view model; preferences come from Koin on
 * first access.
 */
class EcgAnalysisMorphologyViewModelImpl(
    private val service: EcgAnalysisService,
    scope: CoroutineScope,

    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
    moduleNavigator: EcgAnalysisModuleNavigatorFromChart = DefaultEcgAnalysisModuleNavigatorFromChart(),
    changeModuleRequester: EcgAnalysisChangeModuleRequester = DefaultEcgAnalysisChangeModuleRequester(),
) :
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
    EcgAnalysisModuleNavigatorFromChart by moduleNavigator,
    EcgAnalysisChangeModuleRequester by changeModuleRequester,
    KoinComponent,
    EcgAnalysisMorphologyViewModel {

    /**
     * dependency
     */
    private val preferences: AppPreferences by inject()

    /**
     * shared flows states
     */
    override val selectedLead: MutableStateFlow<EcgLead> =
        MutableStateFlow(EcgLead.D2)

    /**
     * Eagerly collects in the scope from construction, and stays empty until service.chartData,
     * selectedLead and the Cabrera preference have each emitted once, since combine waits for a
     * first value from every source.
     */
    override val chartData: StateFlow<List<OfflineEcgChartData>> = combine(
        service.chartData,
        selectedLead,
        preferences.useCabreraSystem,
    ) { chartData, lead, useCabreraSystem ->
        // Only the selected lead is charted; a lead missing from the data gives an empty chart.
        chartData[lead]?.let { leadData ->
            listOf(OfflineEcgChartData(lead.displayName(useCabreraSystem), leadData))
        } ?: emptyList()
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val recordLeads: StateFlow<Set<EcgLead>> = service.recordLeads

    override val speed = MutableStateFlow(EcgSpeed.default)
    override val gain = MutableStateFlow(EcgGain.default)

    /**
     * 500F is only the value shown before waveformsInfos first emits; after that it follows the
     * service's chart sampling frequency.
     */
    override val chartSamplingFrequency: StateFlow<Float> =
        service.waveformsInfos.map { it.chartSamplingFrequency }
            .stateIn(scope, SharingStarted.Eagerly, 500F)
    /**
     * Holds the visible range in down-sampled chart indexes, written only by
     * updateVisibleChartIndexes, and starts as the single index 0.
     */
    override val chartVisibleIndexes =
        MutableStateFlow(IntRange(0, 0))

    /**
     * Recomputed whenever the HRV data, the visible range or the waveform infos change, so
     * scrolling the chart updates the rate.
     */
    override val currentChartHeartRate: StateFlow<Int?> = combine(
        service.hrvData,
        chartVisibleIndexes,
        service.waveformsInfos,
    ) { hrvData, visibleIndexes, waveformsInfos ->
        if (waveformsInfos.waveformsSizes.isEmpty()) {
            // With no waveform sizes there is nothing to convert the range against, so the rate is
            // unknown rather than zero.
            null
        } else {
            // The down-sampled visible range is mapped back to original sample indexes before the
            // HRV data is asked for the rate of that region.
            hrvData.getRegionHeartRate(
                convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(visibleIndexes, waveformsInfos),
                waveformsInfos.waveformsSizes
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    override val waveformScrollState = WaveformScrollStateImpl()

    /**
     * Analysis numbers are the keys of the managers map, listed in that map's iteration order.
     */
    override val analysisNumbers: StateFlow<List<Int>> = service.morphologyAnalysesManagers
        .map { managers -> managers.keys.toList() }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Null whenever the service has no selected manager, for example after the last analysis is
     * gone.
     */
    override val selectedAnalysisNumber: StateFlow<Int?> = service.selectedMorphologyAnalysisManager
        .map { it?.analysisNumber }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Starts on PARAMETER_DURATION and changes only through updateManagingState.
     */
    override val managingState = MutableStateFlow(
        EcgMorphologyManagingState.PARAMETER_DURATION
    )

    /**
     * These analysis flows are written only by the init collector and are reset to null or empty
     * when no manager is selected.
     */
    override val analysisSamplingFrequency = MutableStateFlow<Float?>(null)
    override val analysisChartData = MutableStateFlow(emptyList<Float>())
    override val analysisMarkers = MutableStateFlow<EcgMorphologyMarkersIndexes?>(null)
    override val analysisParameters = MutableStateFlow<EcgMorphologyParameters?>(null)
    override val analysisComplexAxis = MutableStateFlow<EcgMorphologyComplexAxis?>(null)

    /**
     * Job of the collectors for the current manager; it is replaced on each selection change after
     * the old one is cancelled.
     */
    internal var morphologyAnalysisViewStateJob: Job? = null

    init {
        // Reacts to every change of the selected morphology analysis
        scope.launch {
            // The collect lambda has no CoroutineScope receiver, so the outer coroutine's scope is
            // captured to launch per-manager jobs as its children, which are cancelled with it.
            val viewStateScope = this
            service.selectedMorphologyAnalysisManager.collect { manager ->
                morphologyAnalysisViewStateJob?.cancel()
                if (manager == null) {
                    // No analysis available: reset the view state to its defaults
                    analysisChartData.update { emptyList() }
                    analysisSamplingFrequency.update { null }
                    analysisMarkers.update { null }
                    analysisParameters.update { null }
                    analysisComplexAxis.update { null }
                    // The lead goes back to the same D2 default the flow starts with.
                    selectedLead.update { EcgLead.D2 }
                } else {
                    morphologyAnalysisViewStateJob = viewStateScope.launch {
                        // The sampling frequency is read once per manager, not collected.
                        analysisSamplingFrequency.update { manager.samplingFrequency }
                        launch { collectSelectedLead(manager) }
                        launch {
                            // Each time either the manager's lead or its markers change, the
                            // markers for that lead are published.
                            combineAndCollect(manager.selectedLead, manager.markers) { lead, markers ->
                                analysisMarkers.update { markers[lead] }
                            }
                        }
                        launch {
                            // Same pairing as the markers: the parameters shown are always those
                            // of the manager's currently selected lead.
                            combineAndCollect(manager.selectedLead, manager.parameters) { lead, parameters ->
                                analysisParameters.update { parameters[lead] }
                            }
                        }
                        launch { collectComplexAxis(manager) }
                    }
                }
            }
        }
    }

    /**
     * interface implementations
     */

    override fun updateSpeed(speed: EcgSpeed) {
        this.speed.update { speed }
    }

    override fun updateGain(gain: EcgGain) {
        this.gain.update { gain }
    }

    override fun updateVisibleChartIndexes(downSampledAbsoluteIndexes: IntRange) {
        // Feeds currentChartHeartRate, which converts this down-sampled range itself.
        chartVisibleIndexes.update { downSampledAbsoluteIndexes }
    }

    override fun setSelectedLead(lead: EcgLead) {
        // Does nothing when no analysis is selected; selectedLead is not written here, the choice
        // is sent to the manager.
        service.selectedMorphologyAnalysisManager.value?.
        selectLead(lead)
    }

    override fun selectAnalysis(analysisNumber: Int) {
        service.selectMorphologyAnalysis(analysisNumber)
    }

    /**
     * The index is passed to the service as given, without the down-sampled conversion used by
     * selectAnalysisFromIndex.
     */
    override fun hasAnalysisToIndex(
        absoluteIndex: Int,
    ): Boolean = service.hasMorphologyAnalysisToIndex(absoluteIndex)

    override fun selectAnalysisFromIndex(downSampledAbsoluteIndex: Int) {
        // Conversion uses the waveform infos current at call time, so the result follows whatever
        // down-sampling is in effect then.
        val originalIndex = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
            downSampledAbsoluteIndex,
            service.waveformsInfos.value
        )

        service.selectMorphologyAnalysisFromIndex(originalIndex)
    }

    override fun getNumberOfComplexesInSelection(
        downSampledAbsoluteIndexes: IntRange,
    ): Int {
        // The service counts complexes over original sample indexes, so the chart selection is
        // converted first.
        val originalIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            service.waveformsInfos.value
        )

        return service.getNumberOfComplexesInSelection(originalIndexes)
    }

    override fun deleteAnalysis(analysisNumber: Int) {
        service.deleteMorphologyAnalysis(analysisNumber)
    }

    override fun updateManagingState(state: EcgMorphologyManagingState) {
        managingState.update { state }
    }

    override fun getAnalysisIndexes(analysisNumber: Int): IntRange? {
        return service.getMorphologyAnalysisIndexes(analysisNumber)
    }

    override fun updateMarker(
        marker: EcgMorphologyComplexMarkerType,
        index: Int,
        leadToUpdate: EcgLead,
    ) {
        // requireNotNull throws IllegalArgumentException when no analysis is selected, so callers
        // must only edit markers while one is selected.
        requireNotNull(service.selectedMorphologyAnalysisManager.value).updateMarker(
            marker = marker,
            index = index,
            leadToUpdate = leadToUpdate
        )
    }

    override fun updateParameter(
        parameter: EcgMorphologyComplexParameterType,
        value: Float,
        leadToUpdate: EcgLead,
    ) {
        // Same precondition as updateMarker: an analysis must be selected, otherwise this throws.
        requireNotNull(service.selectedMorphologyAnalysisManager.value).updateParameter(
            parameter = parameter,
            value = value,
            leadToUpdate = leadToUpdate
        )
    }

    override fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        isShouldBePromediated: Boolean,
    ) {
        // Unlike the other selection methods, the down-sampled range goes to the service
        // unconverted, under the parameter name that says so.
        service.createMorphologyAnalysis(
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            shouldBePromediated = isShouldBePromediated
        )
    }

    override fun updateComplexAxisMethod(method: EcgComplexAxisMethod) {
        // Silently ignored when no analysis is selected, unlike the marker and parameter updates.
        service.selectedMorphologyAnalysisManager.value?.updateAnalysisMethod(method)
    }
}
