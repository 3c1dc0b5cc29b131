/*
 * Defines chart-driven navigation: an index to scroll to in the current module is held as state
 * and cleared explicitly, while a jump to an index in another module is a fire-and-forget event.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.IndexToScrollOnEcgAnalysisModule

interface EcgAnalysisModuleNavigatorFromChart {

    val scrollToAbsoluteDownsampledIndex : StateFlow<Int?>

    val onScrollToIndexOnModuleRequest : Flow<IndexToScrollOnEcgAnalysisModule>

    fun scrollToIndex(absoluteDownsampledIndex: Int)

    fun scrollToIndexOnModule(absoluteDownsampledIndex: Int, module: EcgAnalysisModules)

    fun clearScrollToIndex()

}
