/*
 * Maps a 24-byte native shader module descriptor onto JVM code through java.lang.foreign. The
 * companion's offsets place a pointer at byte 0 and an inline string view at byte 8, and
 * ByReference reads and writes those fields through its address. Helpers allocate single structs
 * or contiguous arrays, wrapping each element before a caller callback sees it.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUShaderModuleDescriptor : CStructure {
    var nextInChain: JvmNativeAddress?
    val label: WGPUStringView /*Value*/

    @JvmInline
    value class ByReference internal constructor(override val handler: JvmNativeAddress) : WGPUShaderModuleDescriptor {
        override var nextInChain: JvmNativeAddress?
            get() = get(nextInChainLayout, nextInChainOffset)
            set(newValue) = set(nextInChainLayout, nextInChainOffset, newValue)

        override val label: WGPUStringView /*Value*/
            get() {
                // The label is stored inline as a 16-byte struct
                val handler = handler.handler.asSlice(labelOffset, 16L)
                        .let(::JvmNativeAddress)
                return WGPUStringView(handler)
            }
    }

    companion object {
        internal val LAYOUT = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            WGPUStringView.LAYOUT.withName("label")
        ).withName("WGPUShaderModuleDescriptor")

        /**
         * Wraps the given address as is, with no allocation and no size check.
         */
        operator fun invoke(address: JvmNativeAddress): WGPUShaderModuleDescriptor = ByReference(address)

        /**
         * 24 bytes is the 8-byte pointer at offset 0 plus the 16-byte label at offset 8.
         */
        fun allocate(allocator: MemoryAllocator): WGPUShaderModuleDescriptor = allocator.allocate(24L)
            .let { WGPUShaderModuleDescriptor(it) }

        fun allocateArray(
            allocator: MemoryAllocator,
            size: UInt,
            provider: (UInt, WGPUShaderModuleDescriptor) -> Unit
        ): ArrayHolder<WGPUShaderModuleDescriptor> {
            val address = allocator.allocate(24 * size.toLong())
            address.let {
                (0u until size).forEach { index ->
                    it.handler.asSlice(index.toLong() * 24L)
                        .let(::JvmNativeAddress)
                        .let { WGPUShaderModuleDescriptor(it) }
                        .let { provider(index, it) }
                }
            }
            // The provider runs once per element before the holder is returned; a size of 0 never
            // calls it.
            return address.let(::ArrayHolder)
        }

        val nextInChainOffset: Long = 0
        val nextInChainLayout: ValueLayout = C_POINTER

        val labelOffset: Long = 8
        val labelLayout: StructLayout = WGPUStringView.LAYOUT

    }

}
