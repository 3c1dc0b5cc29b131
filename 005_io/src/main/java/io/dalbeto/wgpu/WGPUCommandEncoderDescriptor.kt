/*
 * Wraps a native 24-byte WGPUCommandEncoderDescriptor: a pointer at offset 0, then an inline
 * WGPUStringView at offset 8. ByReference reads and writes these fields in native memory through
 * the CStructure get and set helpers. The companion wraps existing addresses, allocates single
 * structs and fills contiguous arrays element by element through a provider.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.ValueLayout

/**
 * cstruct WGPUCommandEncoderDescriptor { nextInChain: pointer, label: WGPUStringView }
 */
interface WGPUCommandEncoderDescriptor : CStructure {

    var nextInChain: JvmNativeAddress?
    val label: WGPUStringView

    /**
     * As a value class the wrapper holds only the address, so each field access goes to native
     * memory.
     */
    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress) : WGPUCommandEncoderDescriptor {

        override var nextInChain: JvmNativeAddress?
            get() {
                return get(nextInChainLayout, nextInChainOffset)
            }
            set(newValue: JvmNativeAddress?) {
                set(nextInChainLayout, nextInChainOffset, newValue)
            }

        override val label: WGPUStringView
            get() : WGPUStringView {
                // the label is an inline 16-byte WGPUStringView, so it is viewed in place
                val handleraddresslabel = (handler.handler.asSlice(labelOffset, 16L))
                val handlerlabel = JvmNativeAddress(handleraddresslabel)
                return WGPUStringView(handlerlabel)
            }
    }

    companion object {

        internal val LAYOUT = MemoryLayout.structLayout(
        C_POINTER.withName("nextInChain"),
        WGPUStringView.LAYOUT.withName("label"),
    ).withName("WGPUCommandEncoderDescriptor")

        val nextInChainOffset: Long = 0L
        val nextInChainLayout: ValueLayout = C_POINTER
        /**
         * The label starts right after the pointer field, and this offset plus the 16-byte label
         * slice gives the 24 bytes that allocate reserves.
         */
        val labelOffset: Long = 8L
        val labelLayout = WGPUStringView.LAYOUT

        operator fun invoke(address: JvmNativeAddress): WGPUCommandEncoderDescriptor {
            return ByReference(address)
        }

        fun allocate(allocator: MemoryAllocator): WGPUCommandEncoderDescriptor {
            val nativeAddress = allocator.allocate(24L)
            return invoke(nativeAddress)
        }

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUCommandEncoderDescriptor) -> Unit): ArrayHolder<WGPUCommandEncoderDescriptor> {
            // Elements use a 24-byte stride, so index 2 starts at byte 48; with count 0 the
            // provider is never called.
            val nativeAddress = allocator.allocate(24L * count.toLong())
            (0u until count).forEach { index ->
                val address = nativeAddress.handler.asSlice(index.toLong() * 24L)
                val structure = invoke(JvmNativeAddress(address))
                provider(index, structure)
            }
            // The holder receives the base address of the whole block.
            return ArrayHolder(nativeAddress)
        }

    }

}
