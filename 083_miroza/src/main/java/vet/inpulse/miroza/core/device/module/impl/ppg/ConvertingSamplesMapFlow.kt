/*
 * Wraps a flow of PPG data messages as a flow of sample packets; nothing is read upstream until
 * collect is called, and each collection subscribes to the wrapped flow again.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample

internal class ConvertingSamplesMapFlow(
    private val flow: Flow<PpgDataMessage>
) : Flow<ModulePacket<PpgModuleSample>> {

    override suspend fun collect(collector: FlowCollector<ModulePacket<PpgModuleSample>>) {
        flow.collect(ConvertingSamplesMapCollector(collector))
    }
}
