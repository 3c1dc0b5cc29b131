/*
 * Declares the view model contract for morphology analyses on a single-lead ECG chart. It exposes
 * the analysis numbers, the current selection and the selected analysis's sampling frequency,
 * chart data, markers, parameters and complex axis as state flows. It also offers calls to select,
 * create, delete and edit analyses.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChartViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead

interface EcgAnalysisMorphologyViewModel: EcgAnalysisChartViewModel.SingleLead, EcgAnalysisChangeModuleRequester, NotificationProducer<EcgAnalysisViewModelNotifications> {
    val analysisNumbers: StateFlow<List<Int>>
    val selectedAnalysisNumber: StateFlow<Int?>
    val managingState: StateFlow<EcgMorphologyManagingState>
    val analysisSamplingFrequency: StateFlow<Float?>
    val analysisChartData: StateFlow<List<Float>>
    val analysisMarkers: StateFlow<EcgMorphologyMarkersIndexes?>
    val analysisParameters: StateFlow<EcgMorphologyParameters?>
    val analysisComplexAxis: StateFlow<EcgMorphologyComplexAxis?>
    fun selectAnalysis(analysisNumber: Int)
    /**
     * The parameter is an absolute index, while selectAnalysisFromIndex and the selection-based
     * methods take down-sampled absolute indexes, so callers must pass the matching index space.
     */
    fun hasAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectAnalysisFromIndex(downSampledAbsoluteIndex: Int)
    fun getNumberOfComplexesInSelection(downSampledAbsoluteIndexes: IntRange): Int
    fun deleteAnalysis(analysisNumber: Int)
    fun updateManagingState(state: EcgMorphologyManagingState)
    /**
     * The nullable return type lets implementations report that no range exists for the given
     * analysis number.
     */
    fun getAnalysisIndexes(analysisNumber: Int): IntRange?
    fun updateMarker(marker: EcgMorphologyComplexMarkerType, index: Int, leadToUpdate: EcgLead)
    fun updateParameter(parameter: EcgMorphologyComplexParameterType, value: Float, leadToUpdate: EcgLead)
    /**
     * The range uses the same down-sampled absolute indexes as getNumberOfComplexesInSelection.
     */
    fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        isShouldBePromediated: Boolean,
    )
    fun updateComplexAxisMethod(method: EcgComplexAxisMethod)
}
