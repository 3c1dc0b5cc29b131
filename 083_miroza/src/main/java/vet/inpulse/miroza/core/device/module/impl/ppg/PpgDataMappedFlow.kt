/*
 * Turns an EpochMessage flow into a flow of PpgDataMessage by unwrapping each item's payload when
 * collected.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage

internal class PpgDataMappedFlow(
    private val source: Flow<EpochMessage>
) : Flow<PpgDataMessage> {
    override suspend fun collect(collector: FlowCollector<PpgDataMessage>) {
        // Every source item must hold a PpgDataMessage, or the collector's cast throws.
        source.collect(PpgDataMappingCollector(collector))
    }
}
