/*
 * Wraps a stream connection opened through the Java ME Connector API from a URL as an IOOperator,
 * exposing an okio sink and buffered source over its data streams. open() makes up to two
 * attempts, each of which either sets the connection, sink, source and connected flag together or
 * clears them all. Reads and writes pass straight through to the socket streams, add to the byte
 * counters and trace the bytes as hex. close() clears the flag before releasing the streams and
 * the connection.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.microedition.io.Connector
import javax.microedition.io.StreamConnection

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import okio.Buffer
import okio.BufferedSource
import okio.Sink
import okio.Timeout
import okio.buffer
import okio.sink
import okio.source

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.util.printAsHex

internal class DesktopBluetoothNativeOperator (
    val connectionURL: String
): IOOperator(), Closeable {
    private val logger = mirozaIoLogModule.getLogger(this::class)

    private var connection: StreamConnection? = null
    private var sockSink: Sink? = null
    private var sockSource: BufferedSource? = null
    private val snifferReadBuffer: Buffer = Buffer()

    private val connected = AtomicBoolean(false)

    /**
     * A new Timeout of 30 seconds is built on each call.
     */
    override fun timeout(): Timeout = Timeout().timeout(30, TimeUnit.SECONDS)

    override val `interface`: Interface = Interface.BLUETOOTH_NATIVE

    override fun open(): Boolean {
        logger.i { "opening $connectionURL" }

        if (isOpened()) return true
        runBlocking {
            var counterTries = 0
            val maxTries = 2
            // The post-increment compares before counting (0<2, 1<2, then 2<2 stops), so there are
            // at most two attempts. The 800 ms pause also follows a successful attempt.
            while (!isOpened() && counterTries++ < maxTries) {
                tryToOpenConnection()
                delay(800)
            }
        }.also {
            logger.i { "open()? ${isOpened()}" }
            return isOpened()
        }
    }

    private fun tryToOpenConnection() {
        try {
            // The third argument false asks Connector not to raise timeout exceptions.
            connection = (Connector.open(connectionURL, Connector.READ_WRITE, false) as StreamConnection)
            connection?.run {
                sockSink = openDataOutputStream().sink()
                sockSource = openDataInputStream().source().buffer()
            }
            connected.set(true)
        } catch (ex: Exception) {
            connection = null
            sockSink = null
            sockSource = null
            logger.w { "Failed to open connection on $connectionURL: ${ex.message}" }
            connected.set(false)
        }
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        // Peeking copies the bytes for the log without consuming them, so the write below still
        // sends all byteCount bytes.
        logger.t { "---> ${source.peek().readByteArray(byteCount).printAsHex()}" }
        totalBytesWritten += byteCount
        sockSink?.write(source, byteCount)
    }

    override fun isOpened(): Boolean {
        // A connection object alone is not enough. The flag must also be set, and a failed attempt
        // clears both.
        return null != connection && connected.get()
    }

    override fun flush() {
        if (!isOpened()) return
        sockSink?.flush()
    }

    override fun close() {
        if (!isOpened()) return

        logger.v { "closing io on $connectionURL" }
        // Clearing the flag first makes isOpened() false even if one of the closes below throws.
        connected.set(false)
        try {
            sockSource?.close()
            sockSink?.close()
            connection?.close()
            logger.v { "Closed Bluetooth port" }
        } catch (e: Exception) {
            logger.w(e) { "Error closing port due to ${e.message}" }
        }
    }

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // The trace log reads from a peeked source, so the real read below still sees the same bytes
        logger.t {
            val numRead = sockSource?.peek()?.read(snifferReadBuffer, byteCount) ?: -1L
            "<--- ${snifferReadBuffer.readByteArray().printAsHex()}.  numRead $numRead"
        }
        (sockSource?.read(sink, byteCount) ?: -1L).also { numRead ->
            if (numRead > 0L) {
                totalBytesRead += numRead
            }
            return numRead
        }
    }


    private val tag = this::class.java.simpleName
}
