package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

// Notifies the ready channel once collection of the commands begins
internal fun Flow<AcquisitionPersistenceCommand>.signalReady(
    readyChannel: Channel<Unit>,
): Flow<AcquisitionPersistenceCommand> =
    onStart { readyChannel.send(Unit) }
