/*
 * Provides a Boolean flow that recomputes hasChanges whenever any input flow emits. The file-level
 * suppression lets it call the coroutines library's internal combineInternal. That call gets its
 * arrays from CombineArrayFactory and passes each array of latest values to emitHasChanges.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class HasChangesFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: AnestheticRecordProfileViewModel,
) : Flow<Boolean> {
    /**
     * As with combine, nothing is emitted until every flow has produced at least one value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        collector.combineInternal(flows, CombineArrayFactory(flows)) {
            viewModel.emitHasChanges(this, it)
        }
}
