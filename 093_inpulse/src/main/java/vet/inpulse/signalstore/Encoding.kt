/*
 * Transposes wordSize-byte words into byte planes and back, so words a0 a1 b0 b1 become a0 b0 a1
 * b1. Both functions read through peeks and consume the wordSize * words bytes from the source
 * only at the end.
 */
package vet.inpulse.signalstore

import okio.BufferedSink
import okio.BufferedSource

internal fun byteReorderEncode(
    wordSize: Int,
    words: Long,
    source: BufferedSource,
    sink: BufferedSink,
) {
    // Writes byte w of every word, then byte w + 1 of every word, and so on.
    for (w in 0 until wordSize.toLong()) {
        val b = source.peek()
        b.skip(w)
        for (i in 0 until words) {
            // Steps from byte w of one word to byte w of the next.
            if (i > 0) b.skip(wordSize - 1L)
            sink.writeByte(b.readByte().toInt())
        }
    }
    source.skip(wordSize * words)
}

internal fun byteReorderDecode(
    wordSize: Int,
    words: Long,
    source: BufferedSource,
    sink: BufferedSink,
) {
    val temp = ByteArray(wordSize)
    val sources: Array<BufferedSource> = Array(wordSize) {
        source.peek().apply { skip(it * words) }
    }
    for (i in 0 until words) {
        for (w in 0 until wordSize)
            temp[w] = sources[w].readByte()
        sink.write(temp)
    }
    source.skip(wordSize * words)
}
