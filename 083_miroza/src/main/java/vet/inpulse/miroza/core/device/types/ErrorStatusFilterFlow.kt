/*
 * Flow over channel statuses that, on collection, wraps the caller's collector in
 * ErrorStatusFilterCollector, so only Error statuses reach it.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.ChannelStatus

internal class ErrorStatusFilterFlow(
    private val upstream: Flow<ChannelStatus>,
) : Flow<ChannelStatus> by upstream {
    override suspend fun collect(collector: FlowCollector<ChannelStatus>) {
        upstream.collect(ErrorStatusFilterCollector(collector))
    }
}
