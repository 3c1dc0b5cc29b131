/*
 * Hands each NIBP data message's samples to the module together with a shared first-sample
 * timestamp.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage

internal class NibpSampleCollector(
    private val module: NibpModuleImpl,
    private val firstSampleTimestampDelegate: Lazy<Long>,
) : FlowCollector<NibpDataMessage> {
    override suspend fun emit(value: NibpDataMessage) {
        // Lazy computes the timestamp once, on its first read, so every batch is emitted against
        // the same base value.
        module.emitNibpSamples(
            firstSampleTimestampDelegate.value,
            value.data,
        )
    }
}
