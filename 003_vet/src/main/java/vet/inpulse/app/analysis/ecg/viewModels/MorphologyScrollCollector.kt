/*
 * Reacts to a morphology analysis manager being chosen by switching to the morphology module and
 * scrolling that view to the matching beats. The manager's indexes are relative to one waveform,
 * so they are first made absolute and then mapped onto the down-sampled timeline the view scrolls
 * over.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsoluteIndexes
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.views.inp_scrollbar.size

internal class MorphologyScrollCollector(private val viewModel: EcgAnalysisViewModelImpl) : FlowCollector<EcgMorphologyAnalysisManager?> {
	override suspend fun emit(value: EcgMorphologyAnalysisManager?) {
		// Emissions that arrive before the analysis is Ready, and null managers, are dropped
		// without changing the selection.
		if (viewModel.state.value != EcgAnalysisState.Ready) return
		val manager = value ?: return
		
		this.viewModel.setSelectedModule(EcgAnalysisModules.MORPHOLOGY)
		
		val waveforms = this.viewModel.service.waveformsInfos.value
		
		val rIndexes = manager.relativeIndexes
		// waveformIndex picks the waveform whose absolute start offset is added to the relative
		// indexes.
		val absRIndexes = manager.waveformIndex.let { index ->
			rIndexes.toAbsoluteIndexes(waveforms.absoluteStartIndexes[index])
		}
		// For example, a down-sampled range that starts at 100 with a size of 40 scrolls to 100 +
		// 40 / 2 = 120, and integer division rounds odd sizes down.
		val downSampledIndexes = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(absRIndexes, waveforms)
		
		// Scroll to the centre of the down-sampled range
		this.viewModel.morphologyViewModel.scrollToIndex(downSampledIndexes.let { idxs -> idxs.first + idxs.size / 2 })
	}
}
