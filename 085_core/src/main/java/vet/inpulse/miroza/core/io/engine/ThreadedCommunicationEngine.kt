package vet.inpulse.miroza.core.io.engine

import java.io.EOFException
import java.io.IOException
import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.SelectClause1
import okio.Buffer
import okio.Sink
import okio.Source
import okio.buffer
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.packet.DecoderSource
import vet.inpulse.miroza.core.protocol.packet.EncoderSink
import vet.inpulse.miroza.core.util.timeInterval

/**
 * This is the main class for conducting inter process communication via an [IOOperator] abstraction,
 * a [Protocol] abstraction and a [CodecSpec].
 *
 * This class utilizes coroutine Dispatchers internally, but spawns single threaded dispatchers for each of the
 * read and write coroutines. This is not exposed to the user of this class, but is noted in case there are side
 * effects
 *
 * Internally, runs the reading of the [IOOperator] in a single threaded coroutine context
 * and does the writing on a separate single threaded coroutine context.
 *
 * Calling start twice for the same engine results in a no-op and is ignored
 *
 * @param [protocol] the protocol to use for messages sent through the engine
 * @param [ioOperator] the [IOOperator] that the engine will send data through
 * @param [codecSpec] the [CodecSpec] to set up when framing messages
 * @param [logConfiguration] optional (defaults false) configuration for constructing new engines
 */
public class ThreadedCommunicationEngine(
    public val protocol: Protocol,
    public val ioOperator: IOOperator,
    codecSpec: CodecSpec,
    public val logConfiguration: LogConfiguration = LogConfiguration(),
) : CommunicationEngine {
    private val logger = mirozaLogModule.getLogger(this::class)

    private val lock = Any()

    public var codecSpec: CodecSpec = codecSpec
        set(value) {
            field = value
            // Both loops poll these flags between packets and rebuild their codec objects, so the
            // change takes effect on the next read or write, never mid-packet.
            readerNeedsToUpdateCodec.value = true
            writerNeedsToUpdateCodec.value = true
        }

    private val readerNeedsToUpdateCodec = atomic(false)
    private val writerNeedsToUpdateCodec = atomic(false)
    private val logIncomingMessages = logConfiguration.engineLogIncomingMessages
    private val logOutgoingMessages = logConfiguration.engineLogOutgoingMessages

    private val epochCounter = atomic(0L)

    private val stopFlag = atomic(true)
    public override val channelStatus: MutableStateFlow<ChannelStatus> = MutableStateFlow(ChannelStatus.Disconnected)

    private val _channelStatistics = MutableSharedFlow<ChannelStatistics>(extraBufferCapacity = 4)

    /**
     * Stream of statistics about the internal engine
     */
    public val channelStatisticsStream: Flow<ChannelStatistics>
        get() = _channelStatistics.asSharedFlow()

    /**
     * The replay of 128 lets a collector that subscribes just after start still see the first
     * messages; emit suspends the reader only once replay and extra buffer are full.
     */
    private val _incomingMessages =
        MutableSharedFlow<EpochMessage>(
            replay = 128,
            extraBufferCapacity = 2048,
        )

    /**
     * The incoming message stream.
     */
    public override val incomingMessageStream: Flow<EpochMessage>
        get() = _incomingMessages.asSharedFlow()

    /**
     * Capacity 128 makes enqueueMessage suspend when the writer falls more than 128 messages
     * behind.
     */
    private val outboundMessageChannel: Channel<Message> = Channel(128)

    private var runningJob: Job? = null

    private var reader: ExecutorCoroutineDispatcher? = null
    private var writer: ExecutorCoroutineDispatcher? = null

    private val stopSignal = Channel<Unit>()

    /**
     * An internal signal that the engine has stopped
     */
    public override val onStopSignal: SelectClause1<Unit> = stopSignal.onReceive

    /**
     * An interface into the io being operated on. Available for direct access to the interface
     * but it is recommended that you don't use this interface.
     *
     * If you do, access it after you call [ThreadedCommunicationEngine.start]
     */
    public override val ioInterface: IOOperator.Interface = ioOperator.`interface`

    private val interceptors = mutableListOf<CommunicationInterceptor>()
    private val lockInterceptors = Any()

    /**
     * Starts the communication engine in [scope].
     * The engine can stop when an io error occurs or [stop] is called.
     *
     * Stopping the engine as a result of error signals a channel error event to the [channelStatus] flow.
     *
     * After this call returns, the engine's scope will already be running.
     *
     * If the engine has already started, this function will return false.
     *
     * If something goes wrong while initializing the corresponding [IOOperator] specified during the creation of this
     * engine, this will return false.
     */
    override suspend fun start(scope: CoroutineScope): Boolean {
        // stopFlag starts true and doubles as the start guard: only one caller can flip it to
        // false, so concurrent or repeated starts return false without touching dispatchers.
        if (!stopFlag.compareAndSet(true, false)) {
            logger.v { "start(): engine already started. returning FALSE" }
            return false
        }
        return try {
            channelStatus.update { ChannelStatus.Connecting }
            // The ioOperator is opened on the writer thread
            val writerDispatcher = obtainCloseableCoroutineDispatcher(threadName = "Engine-WriterThread")
            writer = writerDispatcher
            val readerDispatcher = obtainCloseableCoroutineDispatcher(threadName = "Engine-ReaderThread")
            reader = readerDispatcher
            val startFuture =
                scope.async(writerDispatcher) {
                    try {
                        logger.v { "start(): Calling ioOperator.open()" }
                        val success = ioOperator.open()
                        if (success) {
                            // A fresh parent job per start groups the three tasks so cleanup can
                            // cancel them with one call.
                            val parentJob = Job()
                            runningJob = parentJob
                            // Tasks are launched only after open() succeeds, so they never read or
                            // write a closed operator.
                            scope.launch(readerDispatcher + parentJob) { readerTask() }
                            scope.launch(
                                writerDispatcher + parentJob,
                            ) { statisticsTask(100.milliseconds) }
                            scope.launch(writerDispatcher + parentJob) { writerTask() }
                            channelStatus.update { ChannelStatus.Connected }
                            logger.v { "start(): returning TRUE" }
                            true
                        } else {
                            channelStatus.update { ChannelStatus.Disconnected }
                            logger.v { "start(): returning FALSE" }
                            false
                        }
                    } catch (e: Exception) {
                        logger.v { "start(): Exception during ioOperator.open(): ${e.message}" }
                        channelStatus.update { ChannelStatus.Error(e) }
                        false
                    }
                }
            val started = startFuture.await()
            // A failed or throwing open leaves the engine stopped, so a later start can try again.
            // Only the caller that flips the flag back to true runs cleanup, so a concurrent stop
            // does not clean up twice.
            if (!started && stopFlag.compareAndSet(expect = false, update = true)) {
                cleanupResources()
            }
            started
        } catch (e: Exception) {
            logger.v { "start(): exception thrown during dispatcher creation: ${e.message}" }
            // Only the caller that flips the flag back to true runs cleanup, so a concurrent stop
            // or reader failure does not clean up twice.
            val previous = stopFlag.compareAndSet(expect = false, update = true)
            if (previous) {
                cleanupResources()
            }
            channelStatus.update { ChannelStatus.Error(e) }
            false
        }
    }

    /**
     * Stops the communication engine gracefully.
     *
     * Does nothing if the engine is not running.
     */
    override suspend fun stop() {
        val previous = stopFlag.compareAndSet(expect = false, update = true)

        // Early return if we were already stopped
        if (!previous) return

        channelStatus.update { ChannelStatus.Disconnecting }
        logger.d { "Stopping engine." }

        cleanupResources()
        channelStatus.update { ChannelStatus.Disconnected }
    }

    private suspend fun cleanupResources() {
        logger.d { "Cleaning up resources" }
        // A null writer means start never got as far as creating dispatchers, or cleanup already
        // ran, so there is nothing to close.
        val writerContext = writer ?: return
        logger.v { "writerContext: $writerContext isActive = ${writerContext.isActive}; runningJob: $runningJob isActive = ${runningJob?.isActive}" }
        // Cancelling the parent job first stops reader, writer and statistics coroutines before
        // the io is closed beneath them.
        runningJob?.cancel()
        logger.v { "runningJob cancelled; writerContext: $writerContext isActive = ${writerContext.isActive}; runningJob: $runningJob isActive = ${runningJob?.isActive}" }
        try {
            // NonCancellable lets cleanup finish even when it is reached from a reader or writer
            // coroutine whose job was just cancelled.
            withContext(writerContext + NonCancellable) {
                logger.d { "changed to writer context" }
                // trySend never suspends; with a rendezvous channel and no receiver waiting, the
                // stop signal is simply dropped.
                stopSignal.trySend(Unit)
                logger.d { "cancelled running job" }

                if (ioOperator.isOpened()) {
                    logger.v { "Closing io..." }
                    ioOperator.close()
                    logger.v { "Closed io." }
                } else {
                    logger.v { "ioOperator is already closed when cleaning resources" }
                }

                // We cannot close the writer from within withContext(this) {} because it will deadlock
                val readerContext = reader
                if (readerContext != null) {
                    logger.v { "Closing reader..." }
                    readerContext.close()
                    logger.v { "Closed reader" }
                    reader = null
                }
            }
        } catch (e: Exception) {
            logger.v { "Exception on cleanupResources(): ${e.message}" }
        }

        logger.v { "Closing writer..." }
        // The writer dispatcher is closed only after leaving withContext, because this code may
        // itself be running on that dispatcher's thread.
        writerContext.close()
        logger.v { "Closed writer." }
        writer = null
    }

    override fun isRunning(): Boolean = !stopFlag.value

    /**
     * The epoch is incremented after the message is queued, so the returned value is the count of
     * messages enqueued so far, not one assigned by the writer.
     */
    override suspend fun enqueueMessage(message: Message): Epoch {
        outboundMessageChannel.send(message)
        return Epoch(epochCounter.incrementAndGet())
    }

    /**
     * Interceptors can be used when you want side effects to occur as messages are received and sent by the engine
     *
     * @param communicationInterceptor the interceptor to add to the engine
     *
     */
    public override fun addInterceptor(communicationInterceptor: CommunicationInterceptor) {
        synchronized(lockInterceptors) {
            interceptors.add(communicationInterceptor)
        }
    }

    /**
     * Removes the [communicationInterceptor] from the engine. Does nothing if not found.
     */
    public override fun removeInterceptor(communicationInterceptor: CommunicationInterceptor) {
        synchronized(lockInterceptors) {
            interceptors.remove(communicationInterceptor)
        }
    }

    private suspend fun readerTask() {
        var source = DecoderSource(
            ioOperator as Source,
            codecSpec.startByte,
            codecSpec.sizeBytes,
            codecSpec.maxReceiveSize,
        )
        val parseBuffer = Buffer()
        while (!stopFlag.value) {
            try {
                // Between reads, update the codec if necessary
                if (readerNeedsToUpdateCodec.compareAndSet(true, false)) {
                    logger.t { "reader updating codec." }
                    source = DecoderSource(
                        ioOperator as Source,
                        codecSpec.startByte,
                        codecSpec.sizeBytes,
                        codecSpec.maxReceiveSize,
                    )
                }
                // Each read is expected to yield one framed packet of at most maxReceiveSize
                // bytes; -1 means the operator is exhausted and is treated as a fatal error.
                val count = source.read(parseBuffer, codecSpec.maxReceiveSize)
                if (count < 0) {
                    throw IOException("source is exhausted")
                }
                // peek() leaves parseBuffer intact so the raw bytes can still be handed to
                // interceptors afterwards.
                val deserializationResult = protocol.deserialize(parseBuffer.peek())
                if (deserializationResult.isSuccess) {
                    val message = deserializationResult.getOrThrow()
                    if (logIncomingMessages) {
                        logger.t { "Received: #$currentEpoch $message" }
                    }
                    _incomingMessages.emit(
                        EpochMessage(
                            message = message,
                            epoch = Epoch(epochCounter.value),
                        ),
                    )
                    synchronized(lockInterceptors) {
                        if (interceptors.isNotEmpty()) {
                            val rawData = parseBuffer.readByteArray()
                            for (interceptor in interceptors) {
                                interceptor.onMessageReceived(message.type, rawData)
                            }
                        }
                    }
                } else {
                    // Couldn't deserialize the entire message or an error occurred.
                    val cause = deserializationResult.exceptionOrNull()
                    // EOFException means an incomplete packet and is silently dropped; other
                    // failures are logged but do not stop the reader.
                    if (cause != null && cause !is EOFException) {
                        logger.t(cause) { "Error when deserializing message." }
                    }
                }
                // Cleared on every iteration, including failed decodes, so a bad packet never
                // leaks into the next one.
                parseBuffer.clear()
            } catch (e: Exception) {
                logger.v { "Reader error. $e" }
                logger.v { e.stackTraceToString() }
                // Any reader exception is fatal; the flag swap makes the loop exit and ensures
                // only one path reports the error and cleans up.
                val previous = stopFlag.compareAndSet(expect = false, update = true)
                if (previous) {
                    channelStatus.update { ChannelStatus.Error(e) }
                    cleanupResources()
                }
            }
        }
    }

    private suspend fun writerTask() {
        logger.v { "Initializing writer task." }
        var encoder = EncoderSink(
            (ioOperator as Sink).buffer(),
            codecSpec.startByte,
            codecSpec.sizeBytes,
            codecSpec.maxWriteSize,
        )
        var encodedSink = encoder.buffer()
        val serialized = Buffer()
        while (!stopFlag.value) {
            try {
                if (writerNeedsToUpdateCodec.compareAndSet(true, false)) {
                    logger.t { "writer updating codec." }
                    encoder = EncoderSink(
                        (ioOperator as Sink).buffer(),
                        codecSpec.startByte,
                        codecSpec.sizeBytes,
                        codecSpec.maxWriteSize,
                    )
                    encodedSink = encoder.buffer()
                }
                val message = outboundMessageChannel.receive()
                if (logOutgoingMessages) {
                    logger.t { "Sending: #$currentEpoch $message" }
                }
                protocol.serialize(message, serialized)
                // Order matters: the payload goes through encodedSink and is flushed into the
                // encoder between startPacket and endPacket, so it lands inside one frame before
                // the frame is flushed to the io.
                encoder.startPacket()
                encodedSink.writeAll(serialized.peek())
                encodedSink.flush()
                encoder.endPacket()
                encoder.flush()
                synchronized(lockInterceptors) {
                    if (interceptors.isNotEmpty()) {
                        val serializedData = serialized.readByteArray()
                        for (interceptor in interceptors) {
                            interceptor.onMessageSent(message.type, serializedData)
                        }
                    }
                }
            } catch (e: Exception) {
                logger.t { "Writer error. $e" }
                // Only exceptions caused by IllegalStateException stop the engine; any other
                // writer error drops that message and the loop continues.
                if (e.cause is IllegalStateException) {
                    val previous = stopFlag.compareAndSet(expect = false, update = true)
                    if (previous) {
                        logger.v { "Writer encountered error. Cleaning up resources" }
                        channelStatus.update { ChannelStatus.Error(e) }
                        cleanupResources()
                    }
                }
            } finally {
                // Cleared on success and on error alike, so the next message is serialized into an
                // empty buffer.
                serialized.clear()
            }
        }
    }

    public override val currentEpoch: Epoch
        get() = Epoch(epochCounter.value)

    private suspend fun statisticsTask(interval: Duration) {
        var perSecondMultiplier = 0.0
        var lastBytesReceived = 0L
        var lastBytesTransmitted = 0L
        var lastTime = TimeSource.Monotonic.markNow()

        val initialTime = lastTime
        val startTime = Clock.System.now().toEpochMilliseconds()
        // One second of samples: a 100 ms interval gives capacity 10; an interval over 1000 ms
        // gives 0 and the modulo below would throw.
        val capacity = (1000.0 / interval.inWholeMilliseconds).toInt()
        val dataPointsReceived = LongArray(capacity)
        val dataPointsTransmitted = LongArray(capacity)
        var index = 0
        timeInterval(interval = interval)
            .takeWhile { !stopFlag.value }
            .map { now ->
                val threshold = (interval.inWholeMilliseconds)
                val elapsed = now - lastTime
                // Ticks arriving early are padded to a full interval so the per-second scaling
                // stays accurate.
                if (elapsed.inWholeMilliseconds < threshold) {
                    delay(threshold - elapsed.inWholeMilliseconds)
                }
                lastTime = TimeSource.Monotonic.markNow()
                // Wall-clock start plus monotonic elapsed time, so timestamps keep advancing even
                // if the system clock is adjusted.
                val timestamp = startTime + (lastTime - initialTime).inWholeMilliseconds
                // Scales bytes per interval to bytes per second: with 100 ms, 250 bytes in a tick
                // reports 2500 per second.
                perSecondMultiplier = 1000.0 / threshold
                val bytesReceivedTotal = ioOperator.totalBytesRead
                val bytesTransmittedTotal = ioOperator.totalBytesWritten
                // totalBytesRead and totalBytesWritten are running totals; subtracting the previous reading gives
                // the bytes moved during this tick.
                val bytesReceived = bytesReceivedTotal - lastBytesReceived
                val bytesTransmitted = bytesTransmittedTotal - lastBytesTransmitted
                lastBytesReceived = bytesReceivedTotal
                lastBytesTransmitted = bytesTransmittedTotal
                dataPointsReceived[index] = bytesReceived
                dataPointsTransmitted[index] = bytesTransmitted
                index = (index + 1) % capacity
                val receivedPerSecond = (bytesReceived * perSecondMultiplier).roundToLong()
                val transmittedPerSecond = (bytesTransmitted * perSecondMultiplier).roundToLong()
                ChannelStatistics(
                    totalBytesReceived = bytesReceivedTotal,
                    totalBytesTransmitted = bytesTransmittedTotal,
                    recentBytesReceivedPerSecond = receivedPerSecond,
                    recentBytesTransmittedPerSecond = transmittedPerSecond,
                    startTime = startTime,
                    totalTime = lastTime - initialTime,
                )
            }
            .collect {
                _channelStatistics.emit(it)
            }
    }
}
