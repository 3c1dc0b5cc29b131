package vet.inpulse.signalstore

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.shared.utils.collections.floatFromBytes
import kotlin.math.floor

/**
 * Writes a positive integer to a sink using VarInt encoding
 */
fun BufferedSink.writeVarint(input: Long) {
    // For each 7 bits, the highest bit indicates whether there is another byte
    // First, determine how many bytes are required to represent the input
    val bytesRequired = when {
        input.toULong() <= 127u -> 1
        input.toULong() <= 16_383u -> 2
        input.toULong() <= 2_097_151u -> 3
        input.toULong() <= 268_435_455u -> 4
        input.toULong() <= 34_359_738_367u -> 5
        input.toULong() <= 4_398_046_511_103u -> 6
        input.toULong() <= 562_949_953_421_311u -> 7
        input.toULong() <= 72_057_594_037_927_935u -> 8
        // A negative input is above Long.MAX_VALUE as a ULong, so it falls through to 10 bytes.
        // Example: -1 is nine 0xFF bytes followed by 0x01.
        input.toULong() <= Long.MAX_VALUE.toULong() -> 9
        else -> 10
    }

    for (i in 0 until bytesRequired) {
        // At i = 9 the mask is 127 shl 63, which keeps only bit 63, so the tenth byte is 0 or 1.
        val maskedInput: ULong = input.toULong() and (127uL shl 7 * i)
        val currentByte: ULong =
            maskedInput shr (7 * i) or (if (i == bytesRequired - 1) 0uL else 1uL shl 7)
        writeByte(currentByte.toInt())
    }
}

/**
 * Reads a positive integer from a BufferedSource. **Any negative numbers will be interpreted as a large positive integer**
 * @return A Long containing the decompressed integer. May contain up to [Long.MAX_VALUE]
 */
fun BufferedSource.readVarint(): Long {
    // For each 7 bits, the highest bit indicates whether there is another byte
    var output: ULong = 0u
    // At most 10 bytes are read, matching the longest output of writeVarint, so a 10-byte negative
    // value round-trips.
    for (i in 0 until 10) {
        val input = readByte().toULong()
        // Mask off the highest bit
        val unmasked: ULong = input and 127u
        // Shift the input, then OR the result to place it on the output
        output = output or (unmasked shl 7 * i)
        // check if we can exit before the call to readByte()
        if (input and 128u != 128u.toULong()) break
    }
    // The ULong-to-Long conversion keeps all 64 bits, so a 10-byte value comes back as the
    // original negative Long.
    return output.toLong()
}

/**
 * Encodes an array of integers to a byte buffer.
 * @return Returns the buffer as a byte array.
 * @see [ByteArray]
 */
fun encode(buffer: Buffer, data: IntArray): ByteArray {
    for (number in data) {
        buffer.writeInt(number)
    }
    // Drains the whole buffer, including any bytes it held before this call.
    return buffer.readByteArray()
}

/**
 * Encodes a list of longs to a [BufferedSink].
 */
fun encodeLongs(buffer: BufferedSink, data: List<Long>) {
    for (number in data) {
        buffer.writeLong(number)
    }
}

/**
 * Applies differential compression (delta encoding) to a list of longs and writes the output to a sink.
 * Differential compression works well with frequent data that is similar to the last item.
 * If you have an array of values representing the times samples were taken for example, it could be worthwhile using
 * differential compression, since the nth value is likely only a little bit higher than the n-1 value.
 *
 * In order to achieve the compression differential compression applies, we first just the value of the first item to
 * the output array, then for each item we write the relative difference to the last item using [writeVarint] with
 * the assumption that the difference between two integers is smaller than the integers itself.
 *
 * **WARNING** This function will take either of the following actions:
 * 1. If the input is empty, throw an [IllegalArgumentException]
 * 2. Any negative difference between two items will be written as a very large number
 */
fun differentialCompressLongs(buffer: BufferedSink, data: List<Long>) {
    require(data.isNotEmpty()) { "input must not be empty" }

    // Write the first integer to the output.
    var (value) = data
    // The first value is a fixed 8-byte Long, not a varint, because it is usually large.
    buffer.writeLong(value)

    // Keep track of the last value, then add the difference with the last value to the output.
    for (curr in data.drop(1)) {
        // Long subtraction can wrap. A negative difference is written as a 10-byte varint.
        val diffLong = curr - value
        value = curr
        buffer.writeVarint(diffLong)
    }
}

/**
 * Writes a FloatArray to a sink
 */
fun encode(sink: BufferedSink, data: FloatArray) {
    for (number in data) {
        // Floats are stored as their 4-byte bit pattern via writeInt. toBits() stores all NaN
        // values as one canonical NaN.
        sink.writeInt(number.toBits())
    }
}


/**
 * Reads integers from a ByteArray.
 * @return The same data, interpreted as integers.
 */
fun decode(data: ByteArray): IntArray {
    val buffer = Buffer()
    buffer.write(data)
    // A trailing 1 to 3 bytes that do not make a whole Int are ignored. Example: 10 bytes give 2
    // Ints.
    val outputSize = floor(data.size / 4f).toInt()
    val output = IntArray(outputSize)
    for (i in 0 until outputSize) {
        output[i] = buffer.readInt()
    }
    return output
}

/**
 * Applies differential compression (delta encoding) to a list of integers and writes the output to a sink.
 * Differential compression works well with frequent data that is similar to the last item.
 * If you have an array of values representing the times samples were taken for example, it could be worthwhile using
 * differential compression, since the nth value is likely only a little bit higher than the n-1 value.
 *
 * In order to achieve the compression differential compression applies, we first just the value of the first item to
 * the output array, then for each item we write the relative difference to the last item using [writeVarint] with
 * the assumption that the difference between two integers is smaller than the integers itself.
 *
 * During decompression ([differentialDecompression]) these differences can then be re-added to get the original output.
 * First the initial value is read, then the list is reconstructed by reading values and adding them to the last item.
 *
 * **WARNING** This function will take either of the following actions:
 * 1. If the input is empty, throw an [IllegalArgumentException]
 * 2. Any negative difference between two items will be written as a very large number
 */
fun differentialCompression(sink: BufferedSink, input: IntArray) {
    require(input.isNotEmpty()) { "input must not be empty" }

    // Write the first integer to the output.
    val (first) = input
    sink.writeInt(first)

    // Keep track of the last value, then add the difference with the last value to the output.
    var last = first
    for (i in 1 until input.size) {
        val curr = input[i]
        // The Int subtraction can wrap, and a negative difference costs 10 bytes. The decoder's
        // toInt() keeps the low 32 bits and adds with the same wraparound, so the original values
        // are still restored.
        sink.writeVarint((curr - last).toLong())
        last = curr
    }
}

/**
 * Applies differential compression (delta encoding) to an array of longs and writes the output to another array.
 * Differential compression works well with frequent data that is similar to the last item.
 * If you have an array of values representing the times samples were taken for example, it could be worthwhile using
 * differential compression, since the nth value is likely only a little bit higher than the n-1 value.
 *
 * The first item is copied to the output unchanged, then for each further item the difference to the previous
 * input item is written.
 *
 * During decompression ([differentialDecompressLongs]) these differences can then be re-added to get the original
 * output.
 *
 * **WARNING** If [length] is not positive, an [IllegalArgumentException] is thrown.
 *
 * @param input The input array to be compressed.
 * @param output The output array to write compressed data to.
 * @param inputOffset The offset to start from in the input array.
 * @param inputStride The offset between elements in the input that should be iterated (defaults to 1).
 * @param outputOffset The offset in the output array to write the first number to.
 * @param outputStride The offset between two numbers in the output that is expected (defaults to 1).
 * @param length The number of values in the input that should be copied, before compression is ended.
 */
fun differentialCompressLongs(
    input: LongArray,
    output: LongArray,
    inputOffset: Int = 0,
    inputStride: Int = 1,
    outputOffset: Int = 0,
    outputStride: Int = 1,
    length: Int = input.size,
) {
    require(length > 0) { "length must be positive" }

    // Write the first integer to the output.
    var value = input[inputOffset]
    output[outputOffset] = value

    // Keep track of the last value, then add the difference with the last value to the output.
    for (i in 1 until length) {
        val inIdx = inputOffset + i * inputStride
        val outIdx = outputOffset + i * outputStride
        val curr = input[inIdx]
        val diff = curr - value
        // The output holds raw differences. It can alias input only if the strides and offsets
        // never overwrite an input slot before it is read.
        output[outIdx] = diff
        value = curr
    }
}

/**
 * Reverses [differentialCompression] by reading a value and then the differences between the next and the current once.
 * At any position in the output, take the output of the last index and add the input at the current index to get the
 * currently sampled value.
 * @param source The buffer to read the input from.
 * @param size The number of items once compression is complete. *Will allocate an array of the given size*.
 */
fun differentialDecompression(source: BufferedSource, size: Int): IntArray {
    val decompressed = IntArray(size)
    // With size 0 this index throws, because the array is empty.
    decompressed[0] = source.readInt()
    // Reads exactly size - 1 varints after the first Int. The source must hold that many, or
    // readByte throws.
    for (i in 1 until size) decompressed[i] = decompressed[i - 1] + source.readVarint().toInt()
    return decompressed
}

/**
 * Reverses [differentialCompressLongs] by reading a value and then the differences between the next and the current once.
 * At any position in the output, take the output of the last index and add the input at the current index to get the
 * currently sampled value.
 *
 * @param input The input array to decompress.
 * @param output The array to write the decompressed items to.
 * @param inputOffset The offset to start from in the input array.
 * @param inputStride The offset between elements in the input array that should be iterated (defaults to 1).
 * @param outputOffset The offset in the output array that will be used as the base for calculation of further values.
 * @param outputStride The offset between elements in the output array (defaults to 1).
 * @param length The number of items to decompress.
 */
fun differentialDecompressLongs(
    input: LongArray,
    output: LongArray,
    inputOffset: Int = 0,
    inputStride: Int = 1,
    outputOffset: Int = 0,
    outputStride: Int = 1,
    length: Int = input.size,
) {
    output[outputOffset] = input[inputOffset]
    for (i in 1 until length) {
        val inputIdx = inputOffset + i * inputStride
        val outputIdx = outputOffset + i * outputStride
        // Each value is built from the previous output slot, so slots must be filled in order
        // starting at outputOffset. There is no length check here, so length 0 still writes the
        // first element.
        output[outputIdx] = output[outputIdx - outputStride] + input[inputIdx]
    }
}

/**
 * Gets the byte (as obtained through [Float.toRawBits]) at a given index.
 * The byte index must be from 0 to 3.
 */
fun byteOfFloat(byteIndex: Int, value: Float): Byte {
    val maskedBits: Int = run {
        val bits = value.toRawBits()
        // byteIndex 0 is the most significant byte. Example: byteIndex 0 gives offset 24.
        val offset = (3 - byteIndex) * 8
        val mask = 255 shl offset
        val shifted = bits and mask
        // shr is arithmetic, so byte 0 can pick up sign bits. toByte() keeps only the low 8 bits,
        // so the result is unaffected.
        val derived = shifted shr offset
        derived
    }
    return maskedBits.toByte()
}

/**
 * Deconstructs a FloatArray's bit representation into four consecutive streams of bytes in the sink,
 * one stream per byte position.
 * @param sink The sink to write the bytes to.
 * @param array The float array to use data from.
 * @param offset The offset in the array's index to be used as the base in [array].
 * @param stride The stride (offset) between numbers that should be iterated.
 * @param length The number of items to be written per byte.
 */
fun deconstructFloatArray(sink: BufferedSink, array: FloatArray, offset: Int = 0, length: Int = array.size, stride: Int = 1) {
    // All bytes at position 0 are written first, then position 1, and so on. The result is 4 *
    // length bytes arranged as four runs of length bytes each.
    for (pos in 0..3) {
        for (i in 0 until length) {
            val index = offset + i * stride
            sink.writeByte(byteOfFloat(pos, array[index]).toInt())
        }
    }
}

/**
 * Reverses [deconstructFloatArray]: reads the four byte streams in parallel and reassembles [size] floats into
 * [output], then consumes the bytes from [source].
 */
fun reconstructFloatArray(output: FloatArray, size: Int, source: BufferedSource) {
    // Each peek is an independent cursor that does not consume the source. The cursors start at 0,
    // size, 2*size and 3*size to match the four runs written by deconstructFloatArray.
    val c1 = source.peek()
    val c2 = source.peek()
    c2.skip(size.toLong())
    val c3 = source.peek()
    c3.skip(size.toLong() * 2)
    val c4 = source.peek()
    c4.skip(size.toLong() * 3)

    for (i in 0 until size) {
        // The bytes are passed in run order 0 to 3, the same order in which byteOfFloat split
        // them. size must not exceed output.size.
        output[i] = floatFromBytes(c1.readByte(), c2.readByte(), c3.readByte(), c4.readByte())
    }

    // The source is consumed only once, after all peeks are done. Skipping earlier would
    // invalidate the peeked cursors.
    source.skip(size.toLong() * 4)
}
