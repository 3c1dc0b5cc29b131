/*
 * A communication engine that needs no hardware: each outgoing message is passed to every message
 * processor, and whatever a processor emits is tagged with the current epoch and published on the
 * incoming stream. start launches one collector per processor in an internal supervisor scope,
 * marks the channel connected and keeps the jobs so stop can cancel them. stop also sends the
 * signal that callers select on. Interceptors are rejected.
 */
package vet.inpulse.miroza.core.device.virtual

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectClause1
import vet.inpulse.miroza.core.device.virtual.processors.MessageProcessor
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.CommunicationInterceptor
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.protocol.message.Message

class VirtualEngine(
    private val processors: List<MessageProcessor>,
    logConfiguration: LogConfiguration = LogConfiguration()
) : CommunicationEngine {
    private val logger = mirozaLogModule.getLogger(this::class)
    private val logIncomingMessages = logConfiguration.engineLogIncomingMessages
    private val logOutgoingMessages = logConfiguration.engineLogOutgoingMessages

    override val ioInterface: IOOperator.Interface = IOOperator.Interface.VIRTUAL
    /**
     * A channel created with no capacity has no buffer, so stop suspends at send until a caller
     * receives through onStopSignal.
     */
    private val stopSignal = Channel<Unit>()
    override val onStopSignal: SelectClause1<Unit> = stopSignal.onReceive

    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val isStarted = atomic(false)
    private val epoch = atomic(0L)
    override val currentEpoch: Epoch
        get() = Epoch(epoch.value)

    override val channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Disconnected)
    override suspend fun start(scope: CoroutineScope): Boolean {
        isStarted.value = true
        val jobs = processors.map { processor ->
            engineScope.launch {
                processor.output.collect {
                    // Replies carry the epoch of the latest enqueued message, not an epoch of
                    // their own; after three enqueueMessage calls a reply is tagged Epoch(3).
                    val msg = EpochMessage(it, Epoch(epoch.value))
                    if (logIncomingMessages) {
                        logger.t { "Received: #$currentEpoch $it" }
                    }
                    messageFlow.emit(msg)
                }
            }
        }
        processorJobs.addAll(jobs)
        channelStatus.value = ChannelStatus.Connected
        return isStarted.value
    }

    override suspend fun stop() {
        // Cancels the collectors launched by start; isRunning reports false before the stop signal
        // goes out.
        processorJobs.forEach { it.cancel() }
        isStarted.value = false
        stopSignal.send(Unit)
        channelStatus.value = ChannelStatus.Disconnected
    }

    /**
     * New subscribers get the last 128 messages replayed. With 2048 extra slots, emit does not
     * wait for slow collectors; once the buffer is full, the oldest messages are dropped.
     */
    private val messageFlow = MutableSharedFlow<EpochMessage>(
        replay = 128,
        extraBufferCapacity = 2048,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun isRunning(): Boolean = isStarted.value
    override val incomingMessageStream: Flow<EpochMessage> = messageFlow

    private val processorJobs = mutableListOf<Job>()

    /**
     * Does not wait for a response; returns the Epoch assigned to the message.
     */
    override suspend fun enqueueMessage(message: Message): Epoch {
        // The epoch advances whether or not the engine is running, so the first call returns
        // Epoch(1).
        epoch.value++ // increment message epoch
        val ret = Epoch(epoch.value)
        if (logOutgoingMessages) {
            logger.t {"Sending: #${currentEpoch} ${message}"}
        }
        // Before start or after stop, the caller still receives an epoch, but no processor sees
        // the message.
        if (!isStarted.value) return ret

        processors.forEach {
            // Every processor gets every message, along with the engine scope to launch its work
            // in.
            it.processMessage(message, engineScope)
        }
        return ret
    }

    override fun addInterceptor(communicationInterceptor: CommunicationInterceptor) {
        throw IllegalStateException("VirtualEngine doesn't support interceptors")
    }

    override fun removeInterceptor(communicationInterceptor: CommunicationInterceptor) {
        throw IllegalStateException("VirtualEngine doesn't support interceptors")
    }
}
