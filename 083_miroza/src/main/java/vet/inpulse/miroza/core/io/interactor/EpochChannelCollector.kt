/*
 * Adapts a producer scope into a flow collector, so each value a flow emits is sent into the
 * scope's channel.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class EpochChannelCollector(
    private val producerScope: ProducerScope<EpochMessage>
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        producerScope.send(value)
    }
}
