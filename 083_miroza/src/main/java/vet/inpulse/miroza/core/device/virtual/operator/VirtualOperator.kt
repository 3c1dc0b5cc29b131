/*
 * Simulates a device behind the IOOperator byte interface. Bytes written by the client are run
 * through the decoder, deserialized into Messages and emitted on a shared flow. A coroutine on the
 * event loop collects that flow and hands each message to the subclass's processMessage. The
 * subclass replies through sendMessage into a channel, and reads block on that channel before
 * serializing and framing each reply into encoderBuffer. open() must succeed before reads or
 * writes do anything, and close() stops the collector.
 */
package vet.inpulse.miroza.core.device.virtual.operator

import java.io.EOFException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow

import okio.Buffer
import okio.Timeout
import okio.buffer

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.packet.DecoderSource
import vet.inpulse.miroza.core.protocol.packet.EncoderSink
import vet.inpulse.shared.log.LoggerInterface

abstract class VirtualOperator(
    private val protocol: Protocol,
    codecSpec: CodecSpec
) : IOOperator() {

    private val logger: LoggerInterface = mirozaIoLogModule.getLogger(this::class)

    private val opened = atomic(false)

    /**
     * There is no replay, so a message emitted while no collector is subscribed is dropped. A
     * message is also dropped once 64 emissions are buffered ahead of a slow collector, because
     * tryEmit does not suspend.
     */
    private val clientToDevice = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    private val deviceMessages = Channel<Message>(capacity = 64)

    private val eventLoop = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * collect never completes on its own, so this task runs until close() cancels it. Messages are
     * handled one at a time, in arrival order.
     */
    private val deviceTask: suspend CoroutineScope.() -> Unit = {
        clientToDevice.collect { message ->
            processMessage(message, eventLoop)
        }
    }

    private val decoderBuffer = Buffer()
    private val decoder = DecoderSource(
        realSource = decoderBuffer,
        startByte = codecSpec.startByte,
        sizeBytes = codecSpec.sizeBytes
    ).buffer()

    private val encoderBuffer = Buffer()
    private val encoder = EncoderSink(
        actualSink = encoderBuffer,
        startByte = codecSpec.startByte,
        sizeBytes = codecSpec.sizeBytes
    )
    /**
     * The serialized payload goes through this buffered wrapper, so it must be flushed into
     * encoder before endPacket is called.
     */
    private val bufferedEncoder = encoder.buffer()

    private val protocolInputBuffer = Buffer()

    /**
     * Each pause starts only after runnable returns, so runs are spaced by run time plus interval.
     * For example, with initialDelay 0, interval 100 ms and 30 ms runs, runs start at 0, 130 and
     * 260 ms. The job is a child of the receiver scope; on eventLoop, close() cancels it.
     */
    fun CoroutineScope.scheduleAtFixedRate(
        runnable: Runnable,
        initialDelay: Int,
        interval: Int,
        unit: DurationUnit
    ): Job {
        return launch {
            delay(initialDelay.toDuration(unit))
            while (isActive) {
                runnable.run()
                delay(interval.toDuration(unit))
            }
        }
    }

    /**
     * Invoked from the collector coroutine on Dispatchers.IO, never concurrently with itself;
     * replies go out through sendMessage.
     */
    abstract fun processMessage(message: Message, eventLoop: CoroutineScope)

    fun sendMessage(message: Message) {
        // While closed, replies are discarded silently.
        if (opened.value) {
            // trySend never suspends; messages wait in the queue until read, and once the 64
            // slots fill behind a slow reader it fails and the message is lost.
            deviceMessages.trySend(message)
        }
    }

    override val `interface` = Interface.VIRTUAL

    override fun open(): Boolean {
        // The compare-and-set allows only one device task per open session; a second open()
        // returns false.
        return if (opened.compareAndSet(false, true)) {
            eventLoop.launch(block = deviceTask)
            true
        } else {
            false
        }
    }

    override fun close() {
        if (opened.compareAndSet(true, false)) {
            // Only the children are cancelled, so a later open() can launch the device task again.
            eventLoop.coroutineContext.cancelChildren()
            // Messages still queued belong to this session; a reopen must not deliver them.
            while (deviceMessages.tryReceive().isSuccess) { }
        }
    }

    override fun isOpened(): Boolean {
        return opened.value
    }

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        if (!opened.value) return -1
        // Blocks until the device emits a message
        val fromDevice = runBlocking {
            // Messages sent while no read is waiting stay queued; the wait runs on the event loop
            // so close() cancels it.
            try {
                eventLoop.async { deviceMessages.receive() }.await()
            } catch (e: CancellationException) {
                null
            }
        }
        logger.t { "<--- $fromDevice" }
        if (fromDevice != null) {
            encoder.startPacket()
            protocol.serialize(fromDevice, bufferedEncoder)
            bufferedEncoder.flush()
            encoder.endPacket()
            encoder.flush()
            // If byteCount is smaller than the packet, the rest stays in encoderBuffer and is
            // returned only after the next message arrives.
            return encoderBuffer.read(sink, byteCount).also {
                if (it > 0L) totalBytesRead += it
            }
        } else {
            // Reaching here means the wait ended without a message; zero is returned, not -1,
            // so the port still counts as open.
            return 0
        }
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        // Unlike reads, which return -1, a write while closed throws.
        if (!opened.value) throw EOFException("closed")
        logger.t { "---> ${source.peek().readByteString()} " }
        source.read(decoderBuffer, byteCount).also {
            if (it > 0L) totalBytesWritten += it
        }
        // decoder pulls its input from decoderBuffer. Each write is deserialized on its own, and
        // protocolInputBuffer is cleared afterwards, so leftover decoded bytes do not carry over.
        decoder.read(protocolInputBuffer, byteCount)
        val deserialized = protocol.deserialize(protocolInputBuffer)
        protocolInputBuffer.clear()
        logger.t { "---> $deserialized " }
        deserialized.onSuccess {
            // The result of tryEmit is ignored, so a message that cannot be emitted is lost
            // without an error.
            clientToDevice.tryEmit(it)
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun flush() {
        // NOP
    }

    /**
     * No deadline applies to any read or write.
     */
    override fun timeout(): Timeout {
        return Timeout.NONE
    }

}
