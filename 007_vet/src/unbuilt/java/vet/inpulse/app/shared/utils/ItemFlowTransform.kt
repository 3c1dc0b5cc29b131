/*
 * Turns one item into the flow the adapter's loader builds for it in the given scope, and forwards
 * every emission, optionally sampled by the adapter's period.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@OptIn(FlowPreview::class)
internal class ItemFlowTransform<T : Any, VM>(
    private val adapter: FilteredListAdapter<T, VM>,
    private val scope: CoroutineScope
) {
    suspend operator fun FlowCollector<VM>.invoke(item: T) {
        val itemFlow = adapter.itemLoader(scope, item)
        // A null sample period leaves the loader's flow untouched.
        emitAll(
            adapter.samplePeriod
                ?.let { itemFlow.noDelaySample(it) }
                ?: itemFlow
        )
    }
}
