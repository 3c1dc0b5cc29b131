/*
 * Exposes the mini-holter ECG chart screen's state as flows that combine analysis-service data
 * with user-set values: lead, speed, gain, visible range and view size. The view-size, speed and
 * sampling-frequency flows set how many samples fit in one lane, and the selected lead's signal is
 * split into lanes of that size. Derived flows are shared eagerly in the given scope, so they
 * start collecting at construction and live as long as that scope. Preferences come from Koin and
 * are read while chartData is built, so Koin must be started before construction.
 */
package vet.inpulse.app.analysis.ecg.viewModels.miniholter

import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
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
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisModuleNavigatorFromChart
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformScrollStateImpl
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

class EcgAnalysisMiniHolterViewModelImpl(
    private val service: EcgAnalysisService,
    private val scope: CoroutineScope,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
    moduleNavigator: EcgAnalysisModuleNavigatorFromChart = DefaultEcgAnalysisModuleNavigatorFromChart()
) : EcgAnalysisMiniHolterViewModel,
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
    EcgAnalysisModuleNavigatorFromChart by moduleNavigator,
    KoinComponent {

    private val preferences: AppPreferences by inject()

    override val selectedLead: MutableStateFlow<EcgLead> = MutableStateFlow(EcgLead.D2)
    override val recordLeads: StateFlow<Set<EcgLead>> = service.recordLeads
    override val speed = MutableStateFlow(EcgSpeed.default)
    override val gain = MutableStateFlow(EcgGain.default)
    /**
     * Until the service emits its first waveform info, lane sizing uses 500f as the sampling
     * frequency.
     */
    override val chartSamplingFrequency = service.waveformsInfos
        .map { it.chartSamplingFrequency }.stateIn(
            scope,
            SharingStarted.Eagerly,
            500f
        )
    override val chartVisibleIndexes = MutableStateFlow(IntRange(0, 0))
    /**
     * Null while the service has no HRV data. Recomputed whenever the HRV data, the visible index
     * range or the waveform info changes.
     */
    override val currentChartHeartRate = combine(
        service.hrvData,
        chartVisibleIndexes,
        service.waveformsInfos
    ) { hrvData, visibleIndexes, waveformsInfos ->
        hrvData?.let { currentChartHeartRate(it, visibleIndexes, waveformsInfos) }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    override val waveformScrollState: WaveformScrollStateImpl = WaveformScrollStateImpl()


    override val verticalGraphLines: Int get() = 6
    override val defaultReportChartLines: Int get() = verticalGraphLines

    override val reportChartLinesOptions: List<Int> = (4..10).toList()

    /**
     * Starts as a 0×0 view, so lane sizing has no real dimensions until updateViewInfo reports the
     * measured size.
     */
    override val viewInfo = MutableStateFlow(SizeAndDensity(0, 0, Density(1f)))

    /**
     * A cold flow that has no stateIn of its own; it is collected only through chartData.
     */
    val laneSamples = combine(
        viewInfo,
        speed,
        chartSamplingFrequency
    ) { viewInfo, speed, sampling ->
        // Chart height in millimeters: 8 squares per graph line, 5 mm per square
        val laneSquares = verticalGraphLines * 8
        // With 6 graph lines this is 6 × 8 = 48 squares, or 48 × 5 = 240 mm of lane height.
        val laneMillimeters = laneSquares * 5
        calculateChartMaxSamples(
            speed.speedValue,
            sampling,
            viewInfo.heightPx,
            viewInfo.widthPx,
            laneMillimeters
        )
    }

    override val chartData = combine(
        service.chartData,
        selectedLead,
        preferences.useCabreraSystem,
        laneSamples
    ) { data, lead, useCabreraSystem, laneSamples ->
        if (laneSamples == 0) return@combine emptyList()
        val leadData = data[lead] ?: return@combine emptyList()

        // The chunks are used only for their sizes; each lane points into leadData through subSet.
        // For example, 10,000 samples with 3,000 per lane give offsets 0, 3000, 6000 and 9000, and
        // the last lane has a length of 1,000.
        return@combine leadData.data.storage
            .toList()
            .chunked(laneSamples)
            .mapIndexed { i, chunk ->
                OfflineEcgChartData(
                    leadName = lead.displayName(useCabreraSystem),
                    data = leadData.subSet(
                        offset = i * laneSamples,
                        length = chunk.size
                    )
                )
            }

    }.stateIn(scope, SharingStarted.Eagerly, emptyList())


    override fun updateSpeed(speed: EcgSpeed) {
        this.speed.update { speed }
    }

    override fun updateGain(gain: EcgGain) {
        this.gain.update { gain }
    }

    /**
     * These downsampled absolute indexes feed currentChartHeartRate, which recalculates for the
     * new window.
     */
    override fun updateVisibleChartIndexes(downSampledAbsoluteIndexes: IntRange) {
        this.chartVisibleIndexes.update { downSampledAbsoluteIndexes }
    }

    override fun setSelectedLead(lead: EcgLead) {
        this.selectedLead.update { lead }
    }

    /**
     * The lead, speed and gain are read at call time, so the page reflects the state when the
     * request is made. chartLines is passed as given.
     */
    override fun screenShotAndAddToReport(
        downSampledAbsoluteIndexes: IntRange,
        pageOrientation: PageOrientation,
        chartLines: Int
    ) {
        service.generateEcgReportMiniholterPdfPage(
            downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
            lead = selectedLead.value,
            speed = speed.value,
            gain = gain.value,
            chartLines = chartLines,
            orientation = pageOrientation,
        )
    }

    override fun updateViewInfo(sizeAndDensity: SizeAndDensity) {
        viewInfo.update { sizeAndDensity }
    }
}
