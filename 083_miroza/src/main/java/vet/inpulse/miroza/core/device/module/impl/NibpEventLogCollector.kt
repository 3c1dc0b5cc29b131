/*
 * Logs every NIBP event at verbose level and, for CANCELLED events, emits Unit on the module's
 * cancellation stream; other events are only logged.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.NibpEvent
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage

internal class NibpEventLogCollector(
    private val module: NibpModuleImpl,
) : FlowCollector<NibpEventMessage> {
    override suspend fun emit(value: NibpEventMessage) {
        module.logger.v { "NibpEvent: ${value.event}" }
        when (value.event) {
            // This shares the stream with NibpCancelCollector, so a device cancel message and a
            // CANCELLED event each emit their own signal.
            NibpEvent.CANCELLED -> {
                module._nibpCancelationStream.emit(Unit)
            }
            else -> Unit
        }
    }
}
