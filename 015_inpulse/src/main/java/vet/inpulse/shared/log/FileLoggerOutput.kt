/*
 * Writes formatted log events as UTF-8 to a file through a buffered okio sink, uncolored by
 * default; open must run first, otherwise output writes nothing.
 */
package vet.inpulse.shared.log

import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer

internal class FileLoggerOutput(
    private val filePath: Path,
    private val formatter: LogFormatter = DefaultLoggerFormatter(colorMap = null),
    private val fileSystem: FileSystem = FileSystem.SYSTEM
): LoggerOutput {

    private var buffer: BufferedSink? = null

    override fun open() {
        buffer = fileSystem.sink(filePath).buffer()
    }

    override fun close() {
        buffer?.close()
    }

    override fun output(logEvent: LogEvent) {
        val log = formatter.format(logEvent)
        buffer?.writeUtf8(log)
        // Flushing after every event keeps the file current.
        buffer?.flush()
    }
}
