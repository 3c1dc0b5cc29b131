package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage

class EcgDataMessageFlow(
    private val source: Flow<EpochMessage>,
) : Flow<EcgDataMessage> {
    override suspend fun collect(collector: FlowCollector<EcgDataMessage>) {
        // Cold flow: each collect starts a fresh collection of the source, with one cast per
        // message.
        source.collect(EcgDataMessageCollector(collector))
    }
}
