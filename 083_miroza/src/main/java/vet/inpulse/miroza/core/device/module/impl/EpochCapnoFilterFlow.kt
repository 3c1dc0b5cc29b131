package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

/**
 * Epoch-aware CapnoData filter that drops stale packets.
 *
 * Operates at the [EpochMessage] level, before [CapnoMessageMapFlow] strips the
 * epoch wrapper. Messages whose [EpochMessage.epoch] is strictly less than
 * [minAcceptedEpoch], and messages that are not CapnoData, are dropped.
 * The remaining messages pass through unchanged.
 *
 * @param upstream Source flow of [EpochMessage] instances.
 * @param minAcceptedEpoch Lowest acceptable epoch. Messages with epoch
 *        below this value are dropped.
 */
internal class EpochCapnoFilterFlow(
    private val upstream: Flow<EpochMessage>,
    private val minAcceptedEpoch: Epoch,
) : Flow<EpochMessage> {
    /**
     * Cold and stateless, so each collect starts a fresh upstream collection with its own filter.
     * The filter keeps no state, so collecting twice applies the same cutoff. Upstream exceptions
     * reach the caller unchanged.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        upstream.collect(
            EpochCapnoFilterCollector(
                downstream = collector,
                minAcceptedEpoch = minAcceptedEpoch,
            ),
        )
    }
}
