// Stand-in for the FFM helper runtime ("ffi" package) of the wgpu binding, which is not served on
// Maven Central. Written from the calls in 005_io, 009_vet and 072_inpulse over java.lang.foreign;
// only the members those calls use.
package ffi

import java.lang.foreign.AddressLayout
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/** C `int` / `uint32_t` and enum fields. */
val C_INT: ValueLayout.OfInt = ValueLayout.JAVA_INT

/** C `uint64_t` / `size_t` fields (64-bit hosts only). */
val C_LONG: ValueLayout.OfLong = ValueLayout.JAVA_LONG

/** C pointers. */
val C_POINTER: AddressLayout = ValueLayout.ADDRESS

/** A native address; a null pointer is a wrapper around [MemorySegment.NULL]. */
@JvmInline
value class JvmNativeAddress(val handler: MemorySegment)

/** Pointer to a block of several structs or values, element type [T]. */
class ArrayHolder<T>(val handler: JvmNativeAddress) {
    /** The block as a buffer of [size] bytes. */
    fun toBuffer(size: ULong): MemoryBuffer = MemoryBuffer(handler, size)
}

/** Pointer to a native function (an upcall stub) of callback type [T]. */
class CallbackHolder<T>(val handler: JvmNativeAddress)

/**
 * A C struct at [handler]. The accessors read and write the struct's memory in place at a byte
 * offset; pointers come back wrapped even when they are null.
 */
interface CStructure {
    val handler: JvmNativeAddress

    /**
     * reinterpret is a restricted FFM method, so the JVM warns, or refuses, unless native access
     * is enabled for this module.
     */
    private fun segment(size: Long): MemorySegment = handler.handler.let {
        if (it.byteSize() >= size) it else it.reinterpret(size)
    }

    fun get(layout: AddressLayout, offset: Long): JvmNativeAddress =
        JvmNativeAddress(segment(offset + 8).get(layout, offset))

    fun get(layout: ValueLayout, offset: Long): JvmNativeAddress =
        get(layout as AddressLayout, offset)

    fun set(layout: AddressLayout, offset: Long, value: JvmNativeAddress?) {
        segment(offset + 8).set(layout, offset, value?.handler ?: MemorySegment.NULL)
    }

    fun set(layout: ValueLayout, offset: Long, value: JvmNativeAddress?) =
        set(layout as AddressLayout, offset, value)

    fun getInt(offset: Long): Int = segment(offset + 4).get(C_INT, offset)
    fun getUInt(offset: Long): UInt = getInt(offset).toUInt()
    fun getLong(offset: Long): Long = segment(offset + 8).get(C_LONG, offset)
    fun getULong(offset: Long): ULong = getLong(offset).toULong()
    fun getFloat(offset: Long): Float = segment(offset + 4).get(ValueLayout.JAVA_FLOAT, offset)
    fun getDouble(offset: Long): Double = segment(offset + 8).get(ValueLayout.JAVA_DOUBLE, offset)

    fun set(offset: Long, value: Int) = segment(offset + 4).set(C_INT, offset, value)
    fun set(offset: Long, value: UInt) = set(offset, value.toInt())
    fun set(offset: Long, value: Long) = segment(offset + 8).set(C_LONG, offset, value)
    fun set(offset: Long, value: ULong) = set(offset, value.toLong())
    fun set(offset: Long, value: Float) = segment(offset + 4).set(ValueLayout.JAVA_FLOAT, offset, value)
    fun set(offset: Long, value: Double) = segment(offset + 8).set(ValueLayout.JAVA_DOUBLE, offset, value)

    /** C `WGPUBool`: a 32-bit 0 or 1. */
    fun set(offset: Long, value: Boolean) = set(offset, if (value) 1 else 0)
}

/**
 * Owns native memory; everything allocated from it is freed on [close]. Shared, so callbacks that
 * native code runs on another thread can still read it.
 */
class MemoryAllocator : AutoCloseable {
    /**
     * Closing the arena also frees the upcall stubs allocated in it, so native code must not run a
     * callback after close.
     */
    val arena: Arena = Arena.ofShared()

    /** [size] zeroed bytes, 16-byte aligned. */
    fun allocate(size: Long): JvmNativeAddress = JvmNativeAddress(arena.allocate(size, 16))

    fun allocateBuffer(size: ULong): MemoryBuffer = MemoryBuffer(allocate(size.toLong()), size)

    /** A pointer-sized cell holding [address]. */
    fun bufferOfAddress(address: JvmNativeAddress): MemoryBuffer =
        allocateBuffer(8u).also { it.writePointer(address) }

    /** [value] as a NUL-terminated UTF-8 string. */
    fun allocateFrom(value: String): JvmNativeAddress = JvmNativeAddress(arena.allocateFrom(value))

    override fun close() {
        arena.close()
    }
}

/** Runs [block] with an allocator that is closed when the block ends. */
inline fun <T> memoryScope(block: (MemoryAllocator) -> T): T = MemoryAllocator().use(block)

object CString {
    /**
     * Decodes [length] UTF-8 bytes at [address]; `SIZE_MAX` (WGPU_STRLEN) means the string runs to
     * its NUL terminator.
     */
    fun toKString(address: JvmNativeAddress, length: ULong): String? {
        if (address.handler == MemorySegment.NULL || address.handler.address() == 0L) return null
        return if (length == ULong.MAX_VALUE) {
            address.handler.reinterpret(Long.MAX_VALUE).getString(0)
        } else {
            val bytes = ByteArray(length.toInt())
            MemorySegment.copy(address.handler.reinterpret(length.toLong()), ValueLayout.JAVA_BYTE, 0, bytes, 0, bytes.size)
            bytes.decodeToString()
        }
    }
}

fun JvmNativeAddress.toKString(length: ULong): String? = CString.toKString(this, length)

/**
 * Anchor for finding the binding's bundled native library on the classpath
 * (`LibraryLoader::class.java.getResourceAsStream`).
 */
object LibraryLoader
