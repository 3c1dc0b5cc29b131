/*
 * Turns device-cancel messages into a Unit signal on the module's cancellation stream, ignoring
 * every other message.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpProcedureCanceledByDevice

internal class NibpCancelCollector(
    private val module: NibpModuleImpl,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Matched by equality with no epoch check, so a cancel from any epoch signals.
        if (value.message == NibpProcedureCanceledByDevice) {
            module._nibpCancelationStream.emit(Unit)
        }
    }
}
