/*
 * Cold flow of Wi-Fi event messages over an epoch message source: every collect call starts a new
 * collection of the source, through an EpochMessageCollector wrapping the caller's collector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventMessageFlow(
    private val source: Flow<EpochMessage>,
) : Flow<WifiEventMessage> {
    override suspend fun collect(collector: FlowCollector<WifiEventMessage>) {
        source.collect(EpochMessageCollector(collector))
    }
}
