package vet.inpulse.miroza.core.io.interactor

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.util.RollingMeanStdDev

/**
 * A logger shared by this file and tagged "Interactor".
 */
private val logger: LoggerInterface = mirozaLogModule.getLogger("Interactor")

public open class Interactor(@PublishedApi internal val engine: CommunicationEngine) {

    private val latencyLock = Any()
    private val latencyStatsCalculator = RollingMeanStdDev()

    private val _latencyStatistics =
        MutableStateFlow(
            LatencyStatistics(latencyMeanMs = 0.0, latencyStdDevMs = 0.0, numberOfPoints = 0),
        )

    public val latencyStatistics: StateFlow<LatencyStatistics> = _latencyStatistics.asStateFlow()

    /**
     * Sends a [Message] over the communication channel.
     *
     * @param message The [Message] to be sent.
     * @return The [Epoch] under which the message was enqueued.
     */
    public suspend fun send(message: Message): Epoch = engine.enqueueMessage(message)

    /**
     * Filters the incoming messages based on a provided predicate and returns a [Flow] of epoch-message pairs.
     *
     * @param epoch The [Epoch] from which incoming messages are considered.
     * @param predicate A suspend function that returns `true` for messages that should be included in the resulting flow.
     * @return A [Flow] of [EpochMessage] for messages that satisfy the predicate.
     */
    public inline fun filter(
        epoch: Epoch = engine.currentEpoch,
        crossinline predicate: suspend (Message) -> Boolean,
    ): Flow<EpochMessage> = engine.incomingMessageStream
        .whileStopNotSignaled(engine.onStopSignal)
        .filter { it.epoch >= epoch && predicate(it.message) }

    /**
     * Only messages that pass the `is T` check reach the map, so the cast cannot fail. The default
     * epoch is read at call time, so earlier messages are dropped.
     */
    public inline fun <reified T : Message> filter(epoch: Epoch = engine.currentEpoch): Flow<T> =
        filter(epoch) { it is T }
            .map { it.message as T }

    /**
     * Sends a message over the channel and filters the incoming messages based on the provided predicate.
     *
     * @param message The [Message] to be sent over the channel.
     * @param predicate A suspend function used to determine if an incoming message should be included in the result flow.
     * @return A [Flow] of [EpochMessage] for messages that satisfy the predicate.
     */
    public fun sendAndFilter(
        message: Message,
        predicate: suspend (Message) -> Boolean,
    ): Flow<EpochMessage> = channelFlow {
        // The message is sent before filtering starts, and its epoch becomes the lower bound.
        // Replies tied to an earlier epoch are ignored. channelFlow is used because send suspends
        // inside the flow builder.
        val epoch = this@Interactor.send(message)
        filter(epoch, predicate)
            .collect { channel.send(it) }
    }

    /**
     * Sends a message and waits for a response that matches the provided predicate or times out.
     *
     * @param message The [Message] to be sent.
     * @param predicate A suspend function used to determine the correct response.
     * @return A [Result] containing the matching [EpochMessage] as response on success or an [Exception] upon failure.
     */
    public suspend fun sendAndWaitForResponse(
        message: Message,
        predicate: suspend (Message) -> Boolean,
        retries: Long = DEFAULT_RETRIES,
        timeoutMillis: Long = DEFAULT_TIMEOUT,
    ): Result<EpochMessage> = try {
        // This outer timeout bounds all attempts together by retries times timeoutMillis, with at
        // least one attempt's worth. When it fires, the catch
        // below turns it into a failed Result.
        withTimeout(timeoutMillis * maxOf(retries, 1L)) {
            var attempt = 0L
            var result: Result<EpochMessage>
            // Resend until a matching response arrives or the retries are used up
            do {
                // runCatching absorbs the per-attempt timeout, so the loop can resend instead of
                // aborting.
                result = runCatching {
                    withTimeout(timeoutMillis) {
                        sendAndFilter(message = message, predicate = predicate).first()
                    }
                }
                // With do-while there is always one attempt, even when retries is zero or
                // negative. The default of 1 means a single send with no resend.
                attempt++
            } while (result.isFailure && attempt < retries)
            result
        }
    } catch (exception: Exception) {
        // Timeouts and any other exception come back as Result.failure rather than being thrown.
        Result.failure(exception = exception)
    }

    public suspend inline fun <reified Response : Message> sendAndWaitForResponseOf(
        message: Message,
        retries: Long = DEFAULT_RETRIES,
        timeoutMillis: Long = DEFAULT_TIMEOUT,
    ): Result<Response> = sendAndWaitForResponse(
        message,
        { incomingMessage -> incomingMessage is Response },
        retries,
        timeoutMillis,
    ).map { it.message as Response }

    /**
     * Returns success(true) for a matching Ack and success(false) for a matching Nack. It returns
     * a failure if neither arrives in time.
     */
    public suspend fun sendAndCheckAckOrNack(
        message: Message,
        retries: Long = DEFAULT_RETRIES,
        timeoutMillis: Long = DEFAULT_TIMEOUT,
    ): Result<Boolean> = sendAndCheckAckOrNackWithEpoch(message, retries, timeoutMillis)
        .map { it.message is Ack }

    public suspend fun sendAndCheckAckOrNackWithEpoch(
        message: Message,
        retries: Long = DEFAULT_RETRIES,
        timeoutMillis: Long = DEFAULT_TIMEOUT,
    ): Result<EpochMessage> {
        // The type is read once, so the predicate matches only an Ack or Nack whose messageType
        // equals that of the message sent. Replies to other messages are skipped.
        val type: MessageType = message.type
        return sendAndWaitForResponse(
            message,
            { response ->
                (response is Ack && response.ackedMessage == type) ||
                    (response is Nack && response.nackedMessage == type)
            },
            retries,
            timeoutMillis,
        )
    }

    public companion object {
        public const val DEFAULT_RETRIES: Long = 1L
        public const val DEFAULT_TIMEOUT: Long = 1000L

        /**
         * The returned block handles a Throwable by emitting the given message instead of passing
         * the error on.
         */
        public fun defaultOnErrorResume(originalMessage: Message): suspend FlowCollector<Message>.(Throwable) -> Unit = {
            emit(originalMessage)
        }
    }
}
