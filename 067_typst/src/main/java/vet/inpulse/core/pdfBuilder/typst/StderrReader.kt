/*
 * Reads a process's whole stderr as UTF-8 text, then closes the stream.
 */
package vet.inpulse.core.pdfBuilder.typst

import okio.buffer
import okio.source

internal fun Process.readStderr(): String = errorStream.source().buffer().use { it.readUtf8() }
