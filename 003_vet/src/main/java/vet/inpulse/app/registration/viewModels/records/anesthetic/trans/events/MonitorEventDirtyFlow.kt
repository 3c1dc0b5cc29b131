package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import vet.inpulse.core.models.model.MonitorEventElement

/**
 * Emits `true` whenever the entity built from the current fields differs from the stored element
 * (or from an empty element when none is stored yet).
 */
class MonitorEventDirtyFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: MonitorEventProfileViewModel,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The first flow must carry the stored element; the remaining values are never read and
        // only make the check re-run when a field changes.
        combine(*flows) { items ->
            val original = items[0] as MonitorEventElement?
                ?: viewModel.createEmpty()
            // Fields are read from the view model, not from items.
            val current = viewModel.createEntityFromFields()
            original != current
        }.collect(collector)
    }
}
