/*
 * Wraps a TCP socket to the given address and port, and serves the IOOperator read, write, flush
 * and timeout hooks from its okio streams. open creates the socket and both streams together.
 * Before a successful open, writes and timeout lookups throw IOException and reads return -1.
 */
package vet.inpulse.miroza.core.io.socket

import java.io.IOException
import java.net.InetAddress
import java.net.Socket

import kotlinx.atomicfu.atomic

import okio.Buffer
import okio.Sink
import okio.Source
import okio.Timeout
import okio.sink
import okio.source

import vet.inpulse.miroza.core.io.IOOperator

class SocketOperator(
    val address: InetAddress,
    val port: Int
) : IOOperator() {

    private val bytesReceived = atomic(0L)

    var socket: Socket? = null
    private var sockSource: Source? = null
    private var sockSink: Sink? = null

    override fun open(): Boolean {
        bytesReceived.value = 0
        if (isOpened())
            return true

        // A failed connect yields null, so open returns false instead of throwing.
        socket = try {
            Socket(address, port).apply {
                sockSink = sink()
                sockSource = source()
            }
        } catch (ex: IOException) {
            null
        }

        return socket != null
    }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {
        totalBytesWritten += byteCount
        sockSink?.write(source, byteCount)
            ?: throw IOException("Failed to write: Socket is already closed")
    }

    @Throws(IOException::class)
    override fun flush() {
        sockSink?.flush()
    }

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // A missing stream gives -1, which okio also uses for end of stream. Only positive counts
        // are added to totalBytesRead.
        var bytes = sockSource?.read(sink, byteCount) ?: -1
        if (bytes > 0) {
            totalBytesRead += bytes
        }
        return bytes
    }

    override fun timeout(): Timeout {
        return sockSource?.timeout() ?: throw IOException("Socket is already closed")
    }

    override fun close() {
        if (!isOpened())
            return
        // Flushing first pushes any buffered bytes out before the socket closes. Errors from
        // either step are ignored.
        try {
            sockSink?.flush()
            socket?.close()
        } catch (_: Exception) {
        }
    }

    override val `interface`: Interface
        get() = Interface.SOCKET_TCP

    override fun isOpened(): Boolean {
        val socket = this.socket
        return if (socket != null)
            !socket.isClosed
        else
            false
    }
}
