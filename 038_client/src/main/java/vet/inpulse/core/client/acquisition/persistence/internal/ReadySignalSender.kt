/*
 * Announces readiness by sending a single Unit on the shared ready channel whenever it is invoked
 * on a command flow collector; the send suspends until the channel accepts it.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.log.LoggerInterface

internal class ReadySignalSender(
    private val logger: LoggerInterface,
    private val readyChannel: Channel<Unit>,
) {
    suspend operator fun FlowCollector<AcquisitionPersistenceCommand>.invoke() {
        logger.v { "Sending ready signal" }
        readyChannel.send(Unit)
    }
}
