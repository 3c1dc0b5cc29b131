/*
 * Presents an EpochMessage flow as a NibpDataMessage flow by routing every element through
 * NibpDataMapCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage

class NibpDataMessageFlow(
    private val flow: Flow<EpochMessage>
) : Flow<NibpDataMessage> {
    override suspend fun collect(collector: FlowCollector<NibpDataMessage>) {
        // Each collect call starts a fresh collection of the source, and any non-NIBP element
        // there makes the cast fail.
        flow.collect(NibpDataMapCollector(collector))
    }
}
