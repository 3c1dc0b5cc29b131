/*
 * Declares the state and actions of an ECG heart-rate-variability analysis screen, on top of the
 * inherited single-lead chart, screenshot and notification contracts. Every readable value is a
 * read-only StateFlow, so observers always see a current value and later changes, while callers
 * can change state only through the functions declared here or inherited.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisScreenShot
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvParameters
import vet.inpulse.core.models.model.HrvPoint
import kotlinx.coroutines.flow.StateFlow
import kotlin.ranges.IntRange

interface EcgAnalysisHrvViewModel : EcgAnalysisChartViewModel.SingleLead, EcgAnalysisScreenShot.Hrv,
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val calculusLead: StateFlow<EcgLead>

    /**
     * Nullable, so observers must handle the case where no waveform information is present.
     */
    val waveformsInfos: StateFlow<AnalysisWaveformsInfos?>

    val analysisInterval: StateFlow<EcgHrvAnalysisInterval>

    /**
     * Nested lists: points come in separate inner lists rather than one flat series.
     */
    val hrvData: StateFlow<List<List<HrvPoint>>>

    val rrList: StateFlow<List<List<Float>>>

    /**
     * Nullable, so a histogram may be absent.
     */
    val histogram: StateFlow<HistogramData?>

    val minHeartRate: StateFlow<Int>

    val meanHeartRate: StateFlow<Int>

    val maxHeartRate: StateFlow<Int>

    val parameters: StateFlow<HrvParameters>

    val histogramControlledByGroupsAmount: StateFlow<Boolean>

    val histogramGroupsAmount: StateFlow<Int>

    val histogramStep: StateFlow<Int>

    val selectedTab: StateFlow<HrvTab>

    val editMode: StateFlow<Boolean>

    fun onEditModeChanged(newMode: Boolean)

    /**
     * A null range is accepted, so callers can pass no region at all.
     */
    fun selectAnalysisRegionIndexes(absoluteIndexes: IntRange?)

    fun updateMinHeartRate(newHeartRate: Int)

    fun updateMeanHeartRate(newHeartRate: Int)

    fun updateMaxHeartRate(newHeartRate: Int)

    /**
     * The parameter name marks this as a downsampled, absolute index.
     */
    fun updateRIndex(downSampledAbsoluteIndex: Int)

    fun detectRIndexes()

    fun updateHistogramControlledByGroupsAmount(controlledByGroupsAmount: Boolean)

    fun updateHistogramGroupsAmount(groupsAmount: Int)

    fun updateHistogramStep(step: Int)

    fun selectTab(tab: HrvTab)

}
