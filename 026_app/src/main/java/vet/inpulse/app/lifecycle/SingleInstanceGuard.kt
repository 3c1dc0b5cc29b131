/*
 * Keeps one running app instance per data directory and lets a second launch bring the first one
 * to the front. The first process takes a non-blocking OS lock on a lock file, opens a loopback
 * server on a free port, writes that port to a side file and accepts connections on a daemon
 * thread. A later launch fails to get the lock, reads the port, connects once and reports
 * AlreadyRunning; that connection alone is the focus signal. Signals that arrive before
 * setOnFocusRequested are kept in a flag, and callbacks run on the Swing event thread. stateLock
 * guards all mutable state, and a shutdown hook releases it.
 */
package vet.inpulse.app.lifecycle

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.swing.SwingUtilities

class SingleInstanceGuard {

    sealed interface AcquireResult {
        data object Acquired : AcquireResult
        data object AlreadyRunning : AcquireResult
    }

    /**
     * A second call on a guard that already holds the lock returns Acquired without touching any
     * files. Any exception during setup also yields Acquired.
     */
    fun acquire(appDataDir: Path): AcquireResult {
        synchronized(stateLock) {
            if (lock != null) {
                return AcquireResult.Acquired
            }
        }

        return try {
            Files.createDirectories(appDataDir)
            val lockPath = appDataDir.resolve(LOCK_FILENAME)
            val portPath = appDataDir.resolve(PORT_FILENAME)

            val ch = FileChannel.open(
                lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            // tryLock returns null when another process holds the lock.
            // OverlappingFileLockException means this JVM already holds it through another
            // channel, and both cases are treated as already running.
            val acquired = try {
                ch.tryLock()
            } catch (e: OverlappingFileLockException) {
                null
            }
            if (acquired == null) {
                runCatching { ch.close() }
                signalRunningInstance(portPath)
                AcquireResult.AlreadyRunning
            } else {
                startListener(ch, acquired, portPath)
                AcquireResult.Acquired
            }
        } catch (ex: Exception) {
            // If the guard itself fails, let this instance run normally.
            ex.printStackTrace()
            AcquireResult.Acquired
        }
    }

    /**
     * A signal that arrived before any callback was set fires once here and then clears the flag,
     * so a launch that raced startup is not lost. The callback runs outside the lock.
     */
    fun setOnFocusRequested(callback: () -> Unit) {
        val firePending: Boolean
        synchronized(stateLock) {
            onFocusRequested = callback
            firePending = pendingFocusRequest
            if (firePending) pendingFocusRequest = false
        }
        if (firePending) {
            SwingUtilities.invokeLater { runCatching { callback() } }
        }
    }

    // Connecting to the running instance's listener is the focus signal itself.
    private fun signalRunningInstance(portPath: Path) {
        // If the port file is missing, unreadable or not numeric, no signal is sent. Connect
        // failures are swallowed, so the caller still returns AlreadyRunning.
        val port = readPort(portPath) ?: return
        runCatching {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                    SIGNAL_TIMEOUT_MS,
                )
            }
        }
    }

    private fun readPort(portPath: Path): Int? {
        return runCatching {
            if (!Files.exists(portPath)) return null
            Files.readString(portPath).trim().toIntOrNull()
        }.getOrNull()
    }

    private fun startListener(ch: FileChannel, fileLock: FileLock, portPath: Path) {
        // Port 0 asks the OS for any free port. Binding to loopback limits connections to the
        // local machine.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Truncation matters when the new port has fewer digits: without it, writing 8080 over an
        // old 54321 would leave 80801 in the file.
        Files.writeString(
            portPath,
            server.localPort.toString(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )

        synchronized(stateLock) {
            channel = ch
            lock = fileLock
            serverSocket = server
            portFile = portPath
        }

        Thread(
            { listenLoop(server) },
            "single-instance-listener",
        ).apply {
            // Making the thread a daemon keeps the blocked accept from holding the JVM open at
            // exit.
            isDaemon = true
            start()
        }

        Runtime.getRuntime().addShutdownHook(
            Thread { shutdown() },
        )
    }

    private fun listenLoop(server: ServerSocket) {
        // Closing the server socket in shutdown makes accept throw, which ends the loop. Each
        // client is closed at once, because only the connection's arrival matters.
        while (!server.isClosed) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            runCatching { client.close() }
            handleFocusSignal()
        }
    }

    private fun handleFocusSignal() {
        val callback: (() -> Unit)?
        synchronized(stateLock) {
            callback = onFocusRequested
            // No callback yet: remember the request until one is set.
            if (callback == null) pendingFocusRequest = true
        }
        if (callback != null) {
            SwingUtilities.invokeLater { runCatching { callback() } }
        }
    }

    /**
     * The server socket is closed first so the listener stops, then the lock is released and the
     * port file deleted so later launches find no stale port. Nulling the fields lets acquire
     * start over.
     */
    private fun shutdown() {
        synchronized(stateLock) {
            runCatching { serverSocket?.close() }
            runCatching { lock?.release() }
            runCatching { channel?.close() }
            portFile?.let { file -> runCatching { Files.deleteIfExists(file) } }
            serverSocket = null
            lock = null
            channel = null
            portFile = null
        }
    }

    companion object {
        private const val LOCK_FILENAME = ".singleton.lock"
        private const val PORT_FILENAME = ".singleton.port"
        private const val SIGNAL_TIMEOUT_MS = 1_000
    }

    private val stateLock = Any()
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var serverSocket: ServerSocket? = null
    private var portFile: Path? = null
    private var onFocusRequested: (() -> Unit)? = null
    private var pendingFocusRequest: Boolean = false
}
