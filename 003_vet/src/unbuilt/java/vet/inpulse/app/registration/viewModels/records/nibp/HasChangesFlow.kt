/*
 * A cold Boolean flow that recomputes the has-changes flag whenever any source flow emits, built
 * on the coroutines library's internal combine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package vet.inpulse.app.registration.viewModels.records.nibp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class HasChangesFlow(
    private val flows: Array<Flow<*>>,
    private val viewModel: NibpRecordProfileViewModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each value array starts from the factory's nulls, and the combiner runs on the latest
        // values only after every flow has emitted at least once.
        collector.combineInternal(
            flows,
            CombinedValuesFactory(flows),
            HasChangesCombiner(viewModel)
        )
    }
}
