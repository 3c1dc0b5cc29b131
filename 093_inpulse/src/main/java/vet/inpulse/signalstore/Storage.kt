/*
 * Converts numeric arrays and lists to and from compact byte arrays using the three configured
 * settings. Writing encodes each element with the codec from `type`, runs the resulting bytes
 * through `processors` in list order, then compresses them. Reading reverses this: it
 * decompresses, undoes the processors last-first, and decodes elements until the bytes run out.
 * Bytes must be read back with an equal configuration, since nothing about the settings is stored
 * in the output. The read methods return an array together with the count of valid elements,
 * because the array may be larger than that count.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.Serializable
import okio.Buffer
import okio.BufferedSource

@Serializable
public data class Storage(
    val type: DataType,
    val processors: List<Processor>?,
    val compression: Compression,
) {
    /**
     * The array is returned unchanged while `size + needed` fits its capacity; otherwise the
     * contents move to a new array of double the capacity. For example, capacity 128, size 128 and
     * needed 1 gives 129 > 128, so a 256-slot copy is returned.
     */
    private inline fun <T : Any> growIfNeeded(
        array: T,
        size: Int,
        needed: Int,
        capacity: () -> Int,
        copy: (T, T) -> Unit,
        alloc: (Int) -> T
    ): T {
        val cap = capacity()
        return if (size + needed > cap) {
            val o = alloc(cap * 2)
            copy(array, o)
            o
        } else array
    }


    /**
     * These four wrappers are identical except for the primitive array type, so the shared inline
     * helper needs no boxing.
     */
    private fun growFloatIfNeeded(array: FloatArray, size: Int, needed: Int): FloatArray =
        growIfNeeded(array, size, needed, { array.size }, { old, new -> old.copyInto(new) }, { FloatArray(it) })

    private fun growLongIfNeeded(array: LongArray, size: Int, needed: Int): LongArray =
        growIfNeeded(array, size, needed, { array.size }, { old, new -> old.copyInto(new) }, { LongArray(it) })

    private fun growShortIfNeeded(array: ShortArray, size: Int, needed: Int): ShortArray =
        growIfNeeded(array, size, needed, { array.size }, { old, new -> old.copyInto(new) }, { ShortArray(it) })

    private fun growIntIfNeeded(array: IntArray, size: Int, needed: Int): IntArray =
        growIfNeeded(array, size, needed, { array.size }, { old, new -> old.copyInto(new) }, { IntArray(it) })


    /**
     * Each processor reads the previous buffer and writes a fresh one, so the chain runs in list
     * order. A null list skips straight to compression. `flush` pushes anything held by the
     * wrapping sink into `compressed` before its bytes are read out.
     */
    private fun store(initializeInput: (Buffer) -> Unit): ByteArray {
        val compressed = Buffer()
        val sink = compression.wrapSink(compressed)
        var input = Buffer().also(initializeInput)
        processors?.forEach {
            val output = Buffer()
            it.encode(input, output)
            input = output
        }
        sink.write(input, input.size)
        sink.flush()
        return compressed.readByteArray()
    }

    /**
     * Processors run reversed so the last encoding applied in `store` is undone first. When at
     * least one processor runs, the returned source is a plain `Buffer`.
     */
    private fun load(data: ByteArray): BufferedSource {
        val compressed = Buffer()
        compressed.write(data)
        var source: BufferedSource = compression.wrapSource(compressed)
        processors?.reversed()?.forEach {
            val output = Buffer()
            it.decode(source, output)
            source = output
        }
        return source
    }

    /**
     * Element i is read from `data[offset + i * stride]`. For example, offset 1, stride 2 and
     * length 3 read indices 1, 3 and 5. With a stride above 1, `length` must be lowered from its
     * default or indexing runs past the end.
     */
    public fun storeFloatArray(
        data: FloatArray,
        offset: Int = 0,
        length: Int = data.size,
        stride: Int = 1,
    ): ByteArray {
        val codec = type.codec()
        return store { input ->
            (0 until length).forEach { codec.encodeFloat(data[offset + it * stride], input) }
        }
    }

    public fun storeFloatList(
        data: List<Float>
    ): ByteArray {
        val codec = type.codec()
        return store { input ->
            data.forEach { codec.encodeFloat(it, input) }
        }
    }

    public fun storeLongArray(
        data: LongArray,
        offset: Int = 0,
        length: Int = data.size,
        stride: Int = 1,
    ): ByteArray {
        val codec = type.codec()
        return store { output ->
            (0 until length).forEach { codec.encodeLong(data[offset + it * stride], output) }
        }
    }

    /**
     * `allocSize` is only the starting capacity. Slots past the returned count are unused.
     */
    public fun readLongArray(
        data: ByteArray,
        allocSize: Int = 128,
    ): Pair<LongArray, Int> {
        val codec = type.codec()
        val uncompressed = load(data)
        var output = LongArray(allocSize)
        var size = 0

        // Decoding stops only when the source is exhausted, so the input must hold a whole number
        // of encoded values.
        while (!uncompressed.exhausted()) {
            val value = codec.decodeLong(uncompressed)
            // Growth is checked before each write, so `output[size]` is always in range.
            output = growLongIfNeeded(output, size, needed = 1)
            output[size] = value
            size++
        }

        return output to size
    }

    public fun storeByteArray(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size,
        stride: Int = 1,
    ): ByteArray {
        val codec = type.codec()
        return store { output ->
            (0 until length).forEach { codec.encodeByte(data[offset + it * stride], output) }
        }
    }

    public fun storeShortArray(
        data: ShortArray,
        offset: Int = 0,
        length: Int = data.size,
        stride: Int = 1,
    ): ByteArray {
        val codec = type.codec()
        return store { output ->
            (0 until length).forEach { codec.encodeShort(data[offset + it * stride], output) }
        }
    }

    public fun readShortArray(
        data: ByteArray,
        allocSize: Int = 128,
    ): Pair<ShortArray, Int> {
        val codec = type.codec()
        val uncompressed = load(data)
        var output = ShortArray(allocSize)
        var size = 0

        while (!uncompressed.exhausted()) {
            val value = codec.decodeShort(uncompressed)
            output = growShortIfNeeded(output, size, needed = 1)
            output[size] = value
            size++
        }

        return output to size
    }

    public fun storeIntList(
        data: List<Int>
    ): ByteArray {
        val codec = type.codec()
        return store { output ->
            data.forEach { codec.encodeInt(it, output) }
        }
    }

    public fun storeIntArray(
        data: IntArray,
        offset: Int = 0,
        length: Int = data.size,
        stride: Int = 1,
    ): ByteArray {
        val codec = type.codec()
        return store { output ->
            (0 until length).forEach { codec.encodeInt(data[offset + it * stride], output) }
        }
    }

    public fun readIntArray(
        data: ByteArray,
        allocSize: Int = 128,
    ): Pair<IntArray, Int> {
        val codec = type.codec()
        val uncompressed = load(data)
        var output = IntArray(allocSize)
        var size = 0

        while (!uncompressed.exhausted()) {
            val value = codec.decodeInt(uncompressed)
            output = growIntIfNeeded(output, size, needed = 1)
            output[size] = value
            size++
        }

        return output to size
    }


    public fun readFloatArray(
        data: ByteArray,
        allocSize: Int = 128,
    ): Pair<FloatArray, Int> {
        val codec = type.codec()
        val uncompressed = load(data)
        // A fully buffered source tells the element count up front.
        if (uncompressed is Buffer) {
            // The element count is the byte size divided by the word size. For example, 40 bytes
            // with 4-byte words gives 10 floats, and any remainder bytes are never decoded. The
            // array is exactly sized, so the returned count equals its length.
            val arr = FloatArray((uncompressed.size / type.wordSizeBytes).toInt())
            arr.indices.forEach { arr[it] = codec.decodeFloat(uncompressed) }
            return arr to arr.size
        }
        // For a streaming source, which is the case when no processor ran, the size is unknown, so
        // values are appended with doubling as in the other read methods.
        var output = FloatArray(allocSize)
        var size = 0

        while (!uncompressed.exhausted()) {
            val value = codec.decodeFloat(uncompressed)
            output = growFloatIfNeeded(output, size, needed = 1)
            output[size] = value
            size++
        }

        return output to size
    }

}
