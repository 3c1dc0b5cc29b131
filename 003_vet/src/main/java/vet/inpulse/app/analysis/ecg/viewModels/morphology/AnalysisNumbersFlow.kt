/*
 * Presents an upstream flow of maps as a flow of their key lists.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AnalysisNumbersFlow(
    private val upstream: Flow<*>
) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        // Each collect call starts a new upstream collection through a fresh wrapper.
        upstream.collect(AnalysisNumbersCollector(collector))
    }
}
