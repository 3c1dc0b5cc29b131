/*
 * Adapts a source of epoch messages into a flow of ECG data messages, unwrapping and casting each
 * message as it is collected.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage

internal class EcgDataMessageFlow(
    private val source: Flow<EpochMessage>,
) : Flow<EcgDataMessage> {
    /**
     * Each collect call collects the source anew through a fresh unwrapping collector.
     */
    override suspend fun collect(collector: FlowCollector<EcgDataMessage>) = source.collect(
        EcgMessageCollector(collector)
    )
}
