/*
 * MemoryBuffer gives a native address a fixed byte size and reads or writes typed values at byte
 * offsets. It also copies whole runs of elements between that memory and Kotlin primitive arrays.
 * The constructor sizes the segment once, so every later get, set or slice is checked against
 * `size`. Scalar accessors call MemorySegment get/set with a JAVA_* layout. Array methods wrap the
 * array as a heap segment, turn the element index and count into bytes in writeArray/readArray,
 * and let write/read check both ranges before copying one slice into another.
 */
package ffi

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import kotlinx.io.Buffer
import kotlinx.io.readTo

/**
 * The constructor parameter `handler` is shadowed by the property of the same name. The property
 * holds a new address object built from the resized segment, not the object passed in.
 */
class MemoryBuffer(handler: JvmNativeAddress, val size: ULong) {
    val handler: JvmNativeAddress
    val memorySegment: MemorySegment

    init {
        // reinterpret keeps the same base address but sets byteSize to `size`. Without it, a
        // segment taken from a raw native pointer may be too short for any access.
        val memorySegment = handler.handler.reinterpret(size.toLong())
        // Both fields are taken from the same reinterpreted segment, so `handler.handler` and
        // `memorySegment` always agree on the address and the size.
        this.handler = JvmNativeAddress(memorySegment)
        this.memorySegment = this.handler.handler
    }

    private fun writeArray(
        destinationOffset: ULong,
        source: MemorySegment,
        sourceIndex: ULong,
        count: ULong,
        elementSizeBytes: Int
    ) {
        // The source offset and length are in bytes while index and count are in elements. For
        // 4-byte ints with sourceIndex 3 and count 5, the copy starts at byte 12 and moves 20
        // bytes.
        val sourceOffset = elementSizeBytes.toULong() * sourceIndex
        val bytesToCopy = elementSizeBytes.toULong() * count
        write(destinationOffset, sourceOffset, source, bytesToCopy)
    }

    /**
     * This is the single bounds gate for every bulk write. `destinationOffset` is a byte offset
     * into this buffer, and `sourceOffset` is a byte offset into the wrapped array.
     */
    private fun write(destinationOffset: ULong, sourceOffset: ULong, source: MemorySegment, count: ULong) {
        val sourceBytes = source.byteSize().toULong()
        val destinationBytes = this.memorySegment.byteSize().toULong()

        // The end of the copy must fit in this buffer. With a 16-byte buffer, offset 12 and count
        // 8 end at byte 20, so the call throws before any memory changes.
        if (destinationBytes < destinationOffset + count) throw IllegalArgumentException("Out of destination bounds")
        if (sourceOffset + count > sourceBytes) throw IllegalArgumentException("Out of source bounds")

        // Both slices are exactly `count` bytes long, so copyFrom moves exactly that many bytes. A
        // count of zero copies nothing.
        this.memorySegment
            .asSlice(destinationOffset.toLong(), count.toLong())
            .copyFrom(source.asSlice(sourceOffset.toLong(), count.toLong()))
    }

    private fun readArray(
        sourceOffset: ULong,
        destination: MemorySegment,
        destinationIndex: ULong,
        count: ULong,
        elementSizeBytes: Int
    ) {
        // This mirrors writeArray, but the Kotlin array is the destination, so the element index
        // scales the offset into the array, not into this buffer.
        val destinationOffset = elementSizeBytes.toULong() * destinationIndex
        val bytesToCopy = elementSizeBytes.toULong() * count
        read(sourceOffset, destinationOffset, destination, bytesToCopy)
    }

    /**
     * The same two checks as in write, with the roles swapped. `destinationBytes` is the size of
     * the caller's array in bytes, and `sourceBytes` is this buffer's size.
     */
    private fun read(sourceOffset: ULong, destinationOffset: ULong, destination: MemorySegment, count: ULong) {
        val destinationBytes = destination.byteSize().toULong()
        val sourceBytes = this.memorySegment.byteSize().toULong()

        if (destinationBytes < destinationOffset + count) throw IllegalArgumentException("Out of destination bounds")
        if (sourceOffset + count > sourceBytes) throw IllegalArgumentException("Out of source bounds")

        destination
            .asSlice(destinationOffset.toLong(), count.toLong())
            .copyFrom(this.memorySegment.asSlice(sourceOffset.toLong(), count.toLong()))
    }

    /**
     * Moves length bytes from the head of buffer into this buffer at the byte offset; they are
     * consumed from buffer.
     */
    fun write(offset: ULong, buffer: Buffer, length: ULong) {
        // The bytes are taken out of `buffer` before writeBytes checks the bounds. If the offset
        // is out of range, they are already consumed and lost.
        val bytes = ByteArray(length.toInt())
        // readTo fills the whole array. If `buffer` holds fewer than `length` bytes, kotlinx.io
        // throws EOFException and nothing is written here.
        buffer.readTo(bytes)
        writeBytes(bytes, offset = offset)
    }

    /**
     * The offset is always in bytes, whatever the value type. An offset outside the sized segment
     * makes MemorySegment throw rather than touch memory beyond `size`.
     */
    fun writeByte(value: Byte, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_BYTE, offset.toLong(), value)
    }

    fun readByte(offset: ULong = 0U): Byte = this.memorySegment.get(ValueLayout.JAVA_BYTE, offset.toLong())

    /**
     * The unsigned value is stored by its bit pattern. For example, 200u is stored as the byte
     * -56, and readUByte turns it back into 200u.
     */
    fun writeUByte(value: UByte, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_BYTE, offset.toLong(), value.toByte())
    }

    fun readUByte(offset: ULong = 0U): UByte =
        this.memorySegment.get(ValueLayout.JAVA_BYTE, offset.toLong()).toUByte()

    /**
     * JAVA_SHORT and the wider JAVA_* layouts are aligned layouts. On native memory, the absolute
     * address plus `offset` must be a multiple of the value size, or the access throws.
     */
    fun writeShort(value: Short, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_SHORT, offset.toLong(), value)
    }

    fun readShort(offset: ULong = 0U): Short = this.memorySegment.get(ValueLayout.JAVA_SHORT, offset.toLong())

    fun writeUShort(value: UShort, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_SHORT, offset.toLong(), value.toShort())
    }

    /**
     * The signed short that was read is widened without sign extension. A stored -1 comes back as
     * 65535u.
     */
    fun readUShort(offset: ULong = 0U): UShort =
        this.memorySegment.get(ValueLayout.JAVA_SHORT, offset.toLong()).toUShort()

    fun writeInt(value: Int, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_INT, offset.toLong(), value)
    }

    fun readInt(offset: ULong = 0U): Int = this.memorySegment.get(ValueLayout.JAVA_INT, offset.toLong())

    /**
     * The value is written as its raw 32 bits, so 4294967295u is stored as the int -1.
     */
    fun writeUInt(value: UInt, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_INT, offset.toLong(), value.toInt())
    }

    /**
     * This reverses writeUInt: the signed int is reinterpreted, and -1 comes back as 4294967295u.
     */
    fun readUInt(offset: ULong = 0U): UInt = this.memorySegment.get(ValueLayout.JAVA_INT, offset.toLong()).toUInt()

    fun writeLong(value: Long, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_LONG, offset.toLong(), value)
    }

    fun readLong(offset: ULong = 0U): Long = this.memorySegment.get(ValueLayout.JAVA_LONG, offset.toLong())

    /**
     * All 64 bits are stored unchanged, so values above Long.MAX_VALUE are stored as negative
     * longs.
     */
    fun writeULong(value: ULong, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_LONG, offset.toLong(), value.toLong())
    }

    fun readULong(offset: ULong = 0U): ULong = this.memorySegment.get(ValueLayout.JAVA_LONG, offset.toLong()).toULong()

    fun writeFloat(value: Float, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_FLOAT, offset.toLong(), value)
    }

    fun readFloat(offset: ULong = 0U): Float = this.memorySegment.get(ValueLayout.JAVA_FLOAT, offset.toLong())

    fun writeDouble(value: Double, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.JAVA_DOUBLE, offset.toLong(), value)
    }

    fun readDouble(offset: ULong = 0U): Double = this.memorySegment.get(ValueLayout.JAVA_DOUBLE, offset.toLong())

    /**
     * Only the raw address of `value.handler` is stored. Its size is dropped, and the slot is
     * ADDRESS.byteSize() wide.
     */
    fun writePointer(value: JvmNativeAddress, offset: ULong = 0U) {
        this.memorySegment.set(ValueLayout.ADDRESS, offset.toLong(), value.handler)
    }

    /**
     * The segment returned for an ADDRESS read has length zero. Wrap it in a MemoryBuffer with a
     * size before reading through it.
     */
    fun readPointer(offset: ULong = 0U): JvmNativeAddress {
        val memorySegment: MemorySegment = this.memorySegment.get(ValueLayout.ADDRESS, offset.toLong())
        return JvmNativeAddress(memorySegment)
    }

    /**
     * `index` and `count` count array elements, and `offset` is a byte position in this buffer.
     * The default `count` is the whole array, so a nonzero `index` also needs an explicit `count`.
     * For example, a 10-byte array with index 2 and the default count 10 fails the source check.
     */
    fun writeBytes(array: ByteArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Byte.SIZE_BYTES
        )
    }

    /**
     * This fills the caller's array in place. A copy that fails a bounds check leaves the array
     * unchanged, because the checks run before copyFrom.
     */
    fun readBytes(array: ByteArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Byte.SIZE_BYTES
        )
    }

    fun writeUBytes(array: UByteArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        // asByteArray is a view over the same storage, not a copy, so the unsigned bytes go out
        // with their bits unchanged.
        val source: MemorySegment = MemorySegment.ofArray(array.asByteArray())
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Byte.SIZE_BYTES
        )
    }

    fun readUBytes(array: UByteArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        // Bytes are written straight into the UByteArray through its signed view. The caller sees
        // them with no extra conversion step.
        val destination: MemorySegment = MemorySegment.ofArray(array.asByteArray())
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Byte.SIZE_BYTES
        )
    }

    /**
     * For shorts, index 1 and count 2 copy array bytes 2 to 6 into this buffer at `offset` to
     * `offset + 4`. Element alignment is not checked here, only the byte ranges.
     */
    fun writeShorts(array: ShortArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Short.SIZE_BYTES
        )
    }

    fun readShorts(array: ShortArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Short.SIZE_BYTES
        )
    }

    fun writeUShorts(array: UShortArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        // The signed view shares storage with the UShortArray, so the copy moves the same 16-bit
        // patterns without converting each element.
        val shortsArray = array.asShortArray()
        val source: MemorySegment = MemorySegment.ofArray(shortsArray)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Short.SIZE_BYTES
        )
    }

    fun readUShorts(array: UShortArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array.asShortArray())
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Short.SIZE_BYTES
        )
    }

    /**
     * Each int takes 4 bytes, so `count` ints need 4 × count bytes free after `offset` in this
     * buffer.
     */
    fun writeInts(array: IntArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Int.SIZE_BYTES
        )
    }

    fun readInts(array: IntArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Int.SIZE_BYTES
        )
    }

    fun writeUInts(array: UIntArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        // The UIntArray is copied through its signed IntArray view, with the same sizes as
        // writeInts.
        val intsArray = array.asIntArray()
        val source: MemorySegment = MemorySegment.ofArray(intsArray)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Int.SIZE_BYTES
        )
    }

    fun readUInts(array: UIntArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array.asIntArray())
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Int.SIZE_BYTES
        )
    }

    /**
     * Each element takes 8 bytes. Index 2 starts the copy at array byte 16.
     */
    fun writeLongs(array: LongArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Long.SIZE_BYTES
        )
    }

    fun readLongs(array: LongArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Long.SIZE_BYTES
        )
    }

    fun writeULongs(array: ULongArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        // The ULongArray is reinterpreted as a LongArray with no copy, so all 64 bits of each
        // element move unchanged.
        val longsArray = array.asLongArray()
        val source: MemorySegment = MemorySegment.ofArray(longsArray)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Long.SIZE_BYTES
        )
    }

    fun readULongs(array: ULongArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array.asLongArray())
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Long.SIZE_BYTES
        )
    }

    /**
     * Floats are copied as raw 4-byte patterns, so NaN payloads and signed zeros are kept.
     */
    fun writeFloats(array: FloatArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Float.SIZE_BYTES
        )
    }

    fun readFloats(array: FloatArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Float.SIZE_BYTES
        )
    }

    /**
     * Doubles move as raw 8-byte patterns. The byte count comes from Double.SIZE_BYTES, as with
     * longs.
     */
    fun writeDoubles(array: DoubleArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val source: MemorySegment = MemorySegment.ofArray(array)
        this.writeArray(
            destinationOffset = offset,
            source = source,
            sourceIndex = index,
            count = count,
            elementSizeBytes = Double.SIZE_BYTES
        )
    }

    /**
     * This is the last bulk reader and follows the same index and offset rules as readBytes, using
     * 8-byte elements.
     */
    fun readDoubles(array: DoubleArray, index: ULong = 0U, offset: ULong = 0U, count: ULong = array.size.toULong()) {
        val destination: MemorySegment = MemorySegment.ofArray(array)
        this.readArray(
            sourceOffset = offset,
            destination = destination,
            destinationIndex = index,
            count = count,
            elementSizeBytes = Double.SIZE_BYTES
        )
    }
}
