/*
 * Flow collector wrapper that forwards only ChannelStatus.Error values downstream and silently
 * drops every other status.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.ChannelStatus

class ErrorStatusFilterCollector(
    private val downstream: FlowCollector<ChannelStatus>,
) : FlowCollector<ChannelStatus> {
    override suspend fun emit(value: ChannelStatus) {
        // Disconnected and all non-error statuses stop here, so downstream sees errors only.
        if (value is ChannelStatus.Error) {
            downstream.emit(value)
        }
    }
}
