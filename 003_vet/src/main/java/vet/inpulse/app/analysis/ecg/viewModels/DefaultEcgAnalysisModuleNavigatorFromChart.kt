/*
 * Carries two kinds of scroll request from the chart. A scroll inside the current view is held as
 * state until it is cleared, and a jump into another module is a one-shot event. Because a
 * StateFlow skips equal values, asking for the same index twice with no clearScrollToIndex in
 * between gives only one emission.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.IndexToScrollOnEcgAnalysisModule

class DefaultEcgAnalysisModuleNavigatorFromChart : EcgAnalysisModuleNavigatorFromChart {

    /**
     * Null means no scroll is pending, which is the start value and the value after
     * clearScrollToIndex.
     */
    override val scrollToAbsoluteDownsampledIndex = MutableStateFlow<Int?>(null)

    /**
     * This uses the same buffer policy as the module requester: emitting never fails, and requests
     * sent with no collector are lost.
     */
    override val onScrollToIndexOnModuleRequest = MutableSharedFlow<IndexToScrollOnEcgAnalysisModule>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun scrollToIndex(absoluteDownsampledIndex: Int) {
        scrollToAbsoluteDownsampledIndex.update { absoluteDownsampledIndex }
    }

    override fun scrollToIndexOnModule(absoluteDownsampledIndex: Int, module: EcgAnalysisModules) {
        onScrollToIndexOnModuleRequest.tryEmit(
            IndexToScrollOnEcgAnalysisModule(absoluteDownsampledIndex, module)
        )
    }

    override fun clearScrollToIndex() {
        scrollToAbsoluteDownsampledIndex.update { null }
    }

}
