/*
 * Cold flow that re-emits each upstream list of Int lists through SortedIntListsCollector, so
 * downstream sees every inner list sorted; nothing runs until the flow is collected.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SortedIntListsFlow(
    private val upstream: Flow<List<List<Int>>>,
) : Flow<List<List<Int>>> {
    override suspend fun collect(collector: FlowCollector<List<List<Int>>>) {
        upstream.collect(
            collector = SortedIntListsCollector(
                collector = collector,
            ),
        )
    }
}
