/*
 * Presents the flow of the selected analysis manager as a flow of its analysis number, null when
 * none.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedAnalysisNumberFlow(
    private val upstream: Flow<EcgMorphologyAnalysisManager?>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(SelectedAnalysisNumberCollector(collector))
    }
}
