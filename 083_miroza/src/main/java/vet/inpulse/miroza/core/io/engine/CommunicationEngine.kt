/*
 * Contract for an engine that moves messages over one IO interface: callers start it in a scope,
 * enqueue outgoing messages, collect incoming EpochMessage values, and watch ChannelStatus.
 */
package vet.inpulse.miroza.core.io.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.SelectClause1
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.protocol.message.Message

/**
 * Engine handles all communication.
 * It manages bytes passing through each layer of each protocol.
 */
interface CommunicationEngine {
    val ioInterface: IOOperator.Interface

    val onStopSignal: SelectClause1<Unit>

    val currentEpoch: Epoch

    val channelStatus: StateFlow<ChannelStatus>

    suspend fun start(scope: CoroutineScope): Boolean

    suspend fun stop()

    fun isRunning(): Boolean

    val incomingMessageStream: Flow<EpochMessage>

    /**
     * Suspends while queuing the message and returns the Epoch it was assigned to.
     */
    suspend fun enqueueMessage(message: Message): Epoch

    fun addInterceptor(communicationInterceptor: CommunicationInterceptor)

    fun removeInterceptor(communicationInterceptor: CommunicationInterceptor)
}
