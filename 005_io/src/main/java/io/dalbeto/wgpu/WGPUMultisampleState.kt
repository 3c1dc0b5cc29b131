/*
 * Maps a 24-byte native structure onto Kotlin properties read and written directly in raw memory.
 * The structure holds a pointer, two 32-bit unsigned values and a boolean stored as a 32-bit int.
 * The companion describes the layout and field offsets, allocates single instances or contiguous
 * arrays, and wraps existing addresses. ByReference keeps only the address, so each property
 * access goes straight to native memory.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_INT
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.ValueLayout

interface WGPUMultisampleState: CStructure {
    var nextInChain: JvmNativeAddress?
    var count: UInt
    var mask: UInt
    var alphaToCoverageEnabled: Boolean

    companion object {
        /**
         * The fields take 8+4+4+4 = 20 bytes. The trailing 4-byte padding brings the size to 24, a
         * multiple of the pointer's 8-byte alignment, which matches the 24 used for allocation
         * below.
         */
        internal val LAYOUT = MemoryLayout.structLayout(
            /* nextInChain --> */ C_POINTER.withName("nextInChain"),
            /* count --> */ C_INT.withName("count"),
            /* mask --> */ C_INT.withName("mask"),
            /* alphaToCoverageEnabled --> */ C_INT.withName("alphaToCoverageEnabled"),
            /* padding --> */ MemoryLayout.paddingLayout(Int.SIZE_BYTES.toLong())
        ).withName("WGPUMultisampleState")

        val nextInChainOffset: Long
                = 0.toLong()
        val nextInChainLayout: ValueLayout
                = C_POINTER
        val countOffset: Long
                = 8.toLong()
        val countLayout: ValueLayout
                = C_INT
        val maskOffset: Long
                = 12.toLong()
        val maskLayout: ValueLayout
                = C_INT
        /**
         * Follows the pointer (bytes 0–7), count (8–11) and mask (12–15).
         */
        val alphaToCoverageEnabledOffset: Long
                = 16.toLong()
        val alphaToCoverageEnabledLayout: ValueLayout
                = C_INT

        inline operator fun invoke(address: JvmNativeAddress): WGPUMultisampleState = ByReference(address)
        inline fun allocate(allocator: MemoryAllocator): WGPUMultisampleState = WGPUMultisampleState(allocator.allocate(24L))
        /**
         * Element i starts at byte 24*i, so index 2 begins at byte 48. The provider runs once per
         * index in ascending order, and never runs when count is 0.
         */
        inline fun allocateArray(
            allocator: MemoryAllocator,
            count: UInt,
            provider: (UInt, WGPUMultisampleState) -> Unit
        ): ArrayHolder<WGPUMultisampleState> {
            // each element occupies 24 bytes
            val address = allocator.allocate(24L * count.toLong())
            (0u until count).forEach { index ->
                WGPUMultisampleState(address.handler.asSlice(24L * index.toLong())
                    .let(::JvmNativeAddress)).also { instance -> provider(index, instance) }
            }
            return ArrayHolder(address)
        }
    }

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress): WGPUMultisampleState {
        override var nextInChain: JvmNativeAddress?
            inline get() = get(nextInChainLayout, nextInChainOffset)
            inline set(value) = set(nextInChainLayout, nextInChainOffset, value)
        override var count: UInt
            inline get() = getUInt(countOffset)
            inline set(value) = set(countOffset, value)
        override var mask: UInt
            inline get() = getUInt(maskOffset)
            inline set(value) = set(maskOffset, value)
        override var alphaToCoverageEnabled: Boolean
            /**
             * The flag occupies a full 32-bit int, matching the C_INT slot in the layout.
             */
            inline get() = getInt(alphaToCoverageEnabledOffset).toBoolean()
            inline set(value) = set(alphaToCoverageEnabledOffset, value)
    }
}
