/*
 * Splits a sample stream into consecutive flows, starting a new one whenever the id jumps by more
 * than one; the last sample and open channel sit in Ref holders shared with the caller, which
 * supplies the first channel.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow
import kotlin.jvm.internal.Ref

internal class WindowOnSampleGapCollector<T>(
    private val previous: Ref.ObjectRef<T>,
    private val currentChannel: Ref.ObjectRef<Channel<T>>,
    private val channelFlowScope: ProducerScope<Flow<T>>,
    private val getSampleId: (T) -> Int,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if (previous.element == null) {
            previous.element = value
            currentChannel.element.send(value)
        } else if (getSampleId(value) - getSampleId(previous.element) > 1) {
            // updating channelFlow flow if gap
            currentChannel.element.close()
            // Ids 4 then 7 differ by 3, so 7 opens a new window; its flow is published before 7 is
            // sent.
            Channel<T>().also {
                val currentFlow = it.consumeAsFlow()
                channelFlowScope.send(currentFlow)
                currentChannel.element = it
            }
            currentChannel.element.send(value)
            previous.element = value
        } else {
            // Repeated or falling ids (a difference of one or less) stay in the current window.
            currentChannel.element.send(value)
            previous.element = value
        }
    }
}
