/*
 * Reads a process's whole stdout as raw bytes, then closes the stream.
 */
package vet.inpulse.core.pdfBuilder.typst

import okio.buffer
import okio.source

internal fun Process.readStdout(): ByteArray = inputStream.source().buffer().use { it.readByteArray() }
