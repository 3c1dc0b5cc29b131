/*
 * Turns a flow of epoch-tagged messages into a flow of their ECG/PPG payloads; every collect call
 * collects upstream anew through a fresh EcgPpgMessageCollector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgPpgData

internal class EcgPpgMessageFlow(
    private val upstream: Flow<EpochMessage>
) : Flow<EcgPpgData> {
    override suspend fun collect(collector: FlowCollector<EcgPpgData>) {
        upstream.collect(EcgPpgMessageCollector(collector))
    }
}
