package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Wraps the model's source flows so collecting it yields one Boolean per combined update; nothing
 * emits until every source has emitted once.
 */
class VeterinarianProfileViewModelCombinedFlow(
    private val flows: Array<Flow<*>>,
    private val model: VeterinarianProfileViewModel
) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits the model's transform of the latest values of all source flows
        combine(*flows, transform = combineTransform(model)).collect(collector)
    }
}
