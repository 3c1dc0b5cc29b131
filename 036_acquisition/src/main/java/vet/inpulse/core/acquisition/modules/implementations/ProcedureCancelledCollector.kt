/*
 * Relays each Unit cancellation signal to the owner's onProcedureCancelled, suspending until that
 * emit returns.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

// Forwards procedure cancellations to onProcedureCancelled
internal class ProcedureCancelledCollector(
    private val owner: NibpAcquisitionControllerModuleImpl,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        owner.onProcedureCancelled.emit(Unit)
    }
}
