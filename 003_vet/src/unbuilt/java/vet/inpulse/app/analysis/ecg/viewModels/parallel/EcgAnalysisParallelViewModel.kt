/*
 * Defines the contract for a view model that drives a multi-lead ECG chart, captures waveform
 * screenshots and emits analysis notifications. Observable state is exposed as StateFlows, while
 * the selection queries and morphology analysis creation take ranges of down-sampled absolute
 * sample indexes.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisScreenShot
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.miroza.core.device.data.EcgDataType

interface EcgAnalysisParallelViewModel :
    EcgAnalysisChartViewModel.MultiLead,
    EcgAnalysisScreenShot.Waveform,
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val ecgDataType: StateFlow<EcgDataType>

    val chartVerticalSquares: Int

    val isZoomAutomatic: StateFlow<Boolean>

    fun changeRulerEnabled(enabled: Boolean)

    /**
     * The two overlap checks and the complex count take the same down-sampled index range that
     * createMorphologyAnalysis takes, so a UI can test a selection before submitting it.
     */
    fun selectionIsOverlappingWaveforms(downSampledAbsoluteIndexes: IntRange): Boolean
    fun selectionIsOverlappingManagers(downSampledAbsoluteIndexes: IntRange): Boolean

    fun getNumberOfComplexesInSelection(downSampledAbsoluteIndexes: IntRange): Int

    fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean
    )

    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectMorphologyAnalysisFromIndex(downSampledAbsoluteIndex: Int)
}
