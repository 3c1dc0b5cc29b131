/*
 * Adapts a ProducerScope to a FlowCollector: each emitted value is sent to the producer's channel,
 * suspending until accepted.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

private class ChannelCollector<T>(private val producer: ProducerScope<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        producer.send(value)
    }
}
