/*
 * Unwraps each EpochMessage and forwards its payload as a PpgDataMessage; any other value or
 * payload type makes the casts throw ClassCastException.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage

internal class PpgDataMappingCollector<T>(
    private val collector: FlowCollector<PpgDataMessage>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as EpochMessage).message as PpgDataMessage)
    }
}
