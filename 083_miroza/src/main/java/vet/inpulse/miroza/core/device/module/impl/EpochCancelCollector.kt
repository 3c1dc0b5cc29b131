/*
 * Forwards to the wrapped collector only device-cancel messages whose epoch is at least the
 * configured one; every other value is dropped without error.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpProcedureCanceledByDevice

// Passes on device cancel messages from the given epoch onwards.
class EpochCancelCollector<T>(
    private val collector: FlowCollector<T>,
    private val epoch: Epoch,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be EpochMessage at run time, since the cast throws ClassCastException for any
        // other value.
        if ((value as EpochMessage).epoch >= epoch && value.message is NibpProcedureCanceledByDevice) {
            collector.emit(value)
        }
    }
}
