/*
 * Maps a 16-byte native struct onto Kotlin properties. ByReference wraps a native address, and
 * each property reads or writes its field at a fixed byte offset taken from the companion. The
 * companion also allocates a single struct, or a contiguous array whose elements a callback fills
 * in place.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_INT
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUComputePassTimestampWrites : CStructure {

//    WGPUQuerySet querySet;
    var querySet: WGPUQuerySet?

//    uint32_t beginningOfPassWriteIndex;
    var beginningOfPassWriteIndex: UInt

//    uint32_t endOfPassWriteIndex;
    var endOfPassWriteIndex: UInt

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) :
        WGPUComputePassTimestampWrites {
        /**
         * The getter wraps whatever address is read at offset 0 in a WGPUQuerySet. The setter
         * stores the wrapped handler, or null when value is null.
         */
        override var querySet: WGPUQuerySet?
            get() = get(querySetLayout, querySetOffset)
                .let { wgpuQuerySet -> WGPUQuerySet(wgpuQuerySet) }
            set(value) {
                set(querySetLayout, querySetOffset, value?.handler)
            }


        override var beginningOfPassWriteIndex: UInt
            get() = getUInt(beginningOfPassWriteIndexOffset)
            set(value) {
                set(beginningOfPassWriteIndexOffset, value)
            }
        override var endOfPassWriteIndex: UInt
            get() = getUInt(endOfPassWriteIndexOffset)
            set(value) {
                set(endOfPassWriteIndexOffset, value)
            }
    }

    companion object {

        /**
         * The layout is a pointer followed by two 32-bit ints. With 8-byte pointers this gives
         * offsets 0, 8 and 12 and a total size of 16 bytes, the values hard-coded below.
         */
        internal val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("querySet"),
            C_INT.withName("beginningOfPassWriteIndex"),
            C_INT.withName("endOfPassWriteIndex")
        ).withName("WGPUComputePassTimestampWrites")

        // Byte offsets of the fields inside the 16-byte native struct
        var querySetOffset: Long = 0L
            private set
        val querySetLayout: ValueLayout = C_POINTER

        val beginningOfPassWriteIndexOffset: Long = 8L
        val beginningOfPassWriteIndexLayout: ValueLayout = C_INT

        val endOfPassWriteIndexOffset: Long = 12L
        val endOfPassWriteIndexLayout: ValueLayout = C_INT

        operator fun invoke(address: JvmNativeAddress): WGPUComputePassTimestampWrites {
            return ByReference(address)
        }

        /**
         * Allocates 16 bytes, the size of one struct, and views them through ByReference.
         */
        fun allocate(allocator: MemoryAllocator): WGPUComputePassTimestampWrites {
            return allocator.allocate(16L)
                .let(Companion::invoke)
        }

        /**
         * Allocates size elements back to back and calls provider once per index with a view
         * sliced at index * 16. For size 3 this allocates 48 bytes, and element 2 starts at byte
         * 32. With size 0, provider is never called.
         */
        fun allocateArray(allocator: MemoryAllocator, size: UInt, provider: (UInt, WGPUComputePassTimestampWrites) -> Unit): ArrayHolder<WGPUComputePassTimestampWrites> {
            return allocator.allocate(16L * size.toLong())
                .also { address ->
                    (0u until size).forEach { index ->
                        address.handler.asSlice(index.toLong() * 16L)
                            .let { JvmNativeAddress(it) }
                            .let { Companion(it) }
                            .let { provider(index, it) }
                    }
                }
                .let { ArrayHolder(it) }
        }
    }

}
