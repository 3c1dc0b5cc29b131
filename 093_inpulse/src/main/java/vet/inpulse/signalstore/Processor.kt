package vet.inpulse.signalstore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Buffer
import okio.BufferedSource

/**
 * A reversible transformation of the encoded words, applied by [Storage] before compression.
 * The SerialName strings are persisted with each blob's storage, so renaming one breaks decoding
 * of stored values.
 */
@Serializable
sealed interface Processor {
    /** Reads all of [input] and writes the transformed bytes to [output]. */
    fun encode(input: Buffer, output: Buffer)

    /** Reads all of [source] and writes the original bytes back to [output]. */
    fun decode(source: BufferedSource, output: Buffer)

    /**
     * Groups byte n of every word together (see [byteReorderEncode]). Slowly changing samples
     * then share their high bytes, which the compression that follows packs much better.
     * Trailing bytes short of a whole word are copied unchanged.
     */
    @Serializable
    @SerialName("byte_reorder")
    data class ByteReorder(val wordSize: Int) : Processor {
        // The word count rounds down; the whole words are taken from input, and writeAll then
        // copies any trailing bytes. With wordSize 4 and 10 bytes, 8 are reordered and 2 copied.
        override fun encode(input: Buffer, output: Buffer) {
            byteReorderEncode(wordSize, input.size / wordSize, input, output)
            output.writeAll(input)
        }

        // The word count needs the total size, so the source is read fully into a buffer first.
        override fun decode(source: BufferedSource, output: Buffer) {
            val all = Buffer().also { source.readAll(it) }
            byteReorderDecode(wordSize, all.size / wordSize, all, output)
            output.writeAll(all)
        }
    }
}
