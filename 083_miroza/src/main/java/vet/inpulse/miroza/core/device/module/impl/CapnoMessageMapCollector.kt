/*
 * Unwraps each EpochMessage to its CapnoData payload and drops the epoch.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.CapnoData

/**
 * Collector that extracts CapnoData from EpochMessage wrappers.
 */
internal class CapnoMessageMapCollector(
    private val downstream: FlowCollector<CapnoData>,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Upstream must deliver only CapnoData, because any other message makes this cast throw
        // and ends the collection with that exception.
        downstream.emit(value.message as CapnoData)
    }
}
