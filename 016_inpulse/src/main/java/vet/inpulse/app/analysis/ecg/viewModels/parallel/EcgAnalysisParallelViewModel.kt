/*
 * Declares what a screen needs to view and annotate multi-lead ECG waveforms. It adds multi-lead
 * charting, waveform screenshots and notification output through inherited interfaces. Observable
 * state is exposed as read-only StateFlows. Selection queries and morphology actions take ranges
 * of down-sampled absolute indexes.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisScreenShot
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.miroza.core.device.data.EcgDataType

interface EcgAnalysisParallelViewModel :
    EcgAnalysisChartViewModel.MultiLead,
    EcgAnalysisScreenShot.Waveform,
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    /**
     * Callers read the flag through this flow and change it with setShowRPeaks.
     */
    val showRPeaks: StateFlow<Boolean>
    fun setShowRPeaks(value: Boolean)

    val segmentationAiModel: StateFlow<SegmentationTrainedModelType>

    val ecgDataType: StateFlow<EcgDataType>

    val isZoomAutomatic: StateFlow<Boolean>

    /**
     * A plain Int rather than a flow, so collectors get no change signal for it.
     */
    val chartVerticalSquares: Int

    fun changeRulerEnabled(enabled: Boolean)

    /**
     * IntRange includes both ends, so 10..20 covers 11 indexes.
     */
    fun selectionIsOverlappingWaveforms(downSampledAbsoluteIndexes: IntRange): Boolean
    fun selectionIsOverlappingManagers(downSampledAbsoluteIndexes: IntRange): Boolean

    fun getNumberOfComplexesInSelection(downSampledAbsoluteIndexes: IntRange): Int
    fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    )

    /**
     * This takes absoluteIndex, while its neighbour takes a down-sampled index.
     */
    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectMorphologyAnalysisFromIndex(downSampledAbsoluteIndex: Int)
}
