/*
 * Gives typed access to a 32-byte native struct holding a chained-struct header followed by a
 * string view, using the Java foreign memory API. The companion object describes the layout,
 * publishes field offsets and allocates single structs or contiguous arrays; ByReference reads
 * each field by slicing its 16 bytes and wrapping the slice.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout

interface WGPUShaderSourceWGSL : CStructure {
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUShaderSourceWGSL {
        override val chain: WGPUChainedStruct
            get() {
                // The slice length of 16 equals codeOffset, so chain covers bytes 0 to 15 and code
                // covers bytes 16 to 31.
                val slice = handler.handler.asSlice(chainOffset, 16L)
                return WGPUChainedStruct(JvmNativeAddress(slice))
            }
        override val code: WGPUStringView
            get() {
                val slice = handler.handler.asSlice(codeOffset, 16L)
                return WGPUStringView(JvmNativeAddress(slice))
            }
    }

    companion object {
        internal val LAYOUT: StructLayout = MemoryLayout.structLayout(
            WGPUChainedStruct.LAYOUT.withName("chain"),
            WGPUStringView.LAYOUT.withName("code"),
        ).withName("WGPUShaderSourceWGSL")

        /** Logical field layout for `chain`. */
        val chainLayout: StructLayout = WGPUChainedStruct.LAYOUT

        /** Byte offset of `chain`. */
        val chainOffset: Long = 0L

        /** Logical field layout for `code`. */
        val codeLayout: StructLayout = WGPUStringView.LAYOUT

        /** Byte offset of `code`. */
        val codeOffset: Long = 16L

        /**
         * Only wraps the address without allocating, so the memory behind it must span at least 32
         * bytes.
         */
        operator fun invoke(address: JvmNativeAddress): WGPUShaderSourceWGSL {
            return ByReference(address)
        }

        fun allocate(allocator: MemoryAllocator): WGPUShaderSourceWGSL {
            return invoke(allocator.allocate(32L))
        }

        fun allocateArray(allocator: MemoryAllocator, size: UInt, provider: (UInt, WGPUShaderSourceWGSL) -> Unit): ArrayHolder<WGPUShaderSourceWGSL> {
            // One block of 32 × size bytes; for size 3 that is 96 bytes, and element 2 starts at
            // byte 64. Size 0 never calls provider.
            val holder = allocator.allocate(32L * size.toLong())
            (0u until size).forEach { index ->
                val slice = holder.handler.asSlice(index.toLong() * 32L)
                provider(index, invoke(JvmNativeAddress(slice)))
            }
            return ArrayHolder(holder)
        }
    }
    /** Logical field view for `chain`. */
    val chain: WGPUChainedStruct

    /** Logical field view for `code`. */
    val code: WGPUStringView

}
