/*
 * Maps a 64-byte native WGPUCompilationMessage struct onto Kotlin properties that read and write
 * fields at fixed byte offsets of a native address. ByReference wraps the address, and each
 * accessor uses the matching offset constant from the companion. The companion also builds the
 * struct layout and allocates single structs or contiguous arrays of them.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_INT
import ffi.C_LONG
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUCompilationMessage: CStructure {

    var nextInChain: JvmNativeAddress?
    val message: WGPUStringView
    var type: UInt
    var lineNum: ULong
    var linePos: ULong
    var offset: ULong
    var length: ULong

    @JvmInline
    value class ByReference(override val handler: JvmNativeAddress): WGPUCompilationMessage {
        override var nextInChain: JvmNativeAddress?
            get() = get(nextInChainLayout, nextInChainOffset)
            set(value) = set(nextInChainLayout, nextInChainOffset, value)

        override val message: WGPUStringView
            get() = handler.handler.asSlice(messageOffset, 16).let(::JvmNativeAddress).let(WGPUStringView.Companion::invoke)

        override var type: UInt
            get() = getUInt(typeOffset)
            set(value) = set(typeOffset, value)

        override var lineNum: ULong
            get() = getULong(lineNumOffset)
            set(value) = set(lineNumOffset, value)

        override var linePos: ULong
            get() = getULong(linePosOffset)
            set(value) = set(linePosOffset, value)

        override var offset: ULong
            get() = getULong(offsetOffset)
            set(value) = set(offsetOffset, value)

        override var length: ULong
            get() = getULong(lengthOffset)
            set(value) = set(lengthOffset, value)
    }

    companion object {
        /**
         * The 4-byte type at offset 24 is followed by 4 padding bytes, which put lineNum at 32.
         * The four 8-byte fields then end at byte 64, the size that allocate requests.
         */
        internal val LAYOUT: StructLayout = MemoryLayout.structLayout(
            C_POINTER.withName("nextInChain"),
            WGPUStringView.LAYOUT.withName("message"),
            C_INT.withName("type"),
            MemoryLayout.paddingLayout(4),
            C_LONG.withName("lineNum"),
            C_LONG.withName("linePos"),
            C_LONG.withName("offset"),
            C_LONG.withName("length")
        ).withName("WGPUCompilationMessage")

        /**
         * These offsets are written out by hand rather than read from LAYOUT, so any change to
         * LAYOUT must be matched here.
         */
        val nextInChainOffset: Long
        val nextInChainLayout: ValueLayout

        init {
            nextInChainLayout = C_POINTER
            nextInChainOffset = 0L
        }

        val messageOffset: Long
        val messageLayout: StructLayout

        init {
            messageLayout = WGPUStringView.LAYOUT
            messageOffset = 8L
        }

        val typeOffset: Long
        val typeLayout: ValueLayout

        init {
            typeLayout = C_INT
            typeOffset = 24L
        }

        val lineNumOffset: Long
        val lineNumLayout: ValueLayout

        init {
            lineNumLayout = C_LONG
            lineNumOffset = 32L
        }

        val linePosOffset: Long
        val linePosLayout: ValueLayout

        init {
            linePosLayout = C_LONG
            linePosOffset = 40L
        }

        val offsetOffset: Long
        val offsetLayout: ValueLayout

        init {
            offsetLayout = C_LONG
            offsetOffset = 48L
        }

        val lengthOffset: Long
        val lengthLayout: ValueLayout

        init {
            lengthLayout = C_LONG
            lengthOffset = 56L
        }

        operator fun invoke(address: JvmNativeAddress): WGPUCompilationMessage = ByReference(address)

        fun allocate(allocator: MemoryAllocator): WGPUCompilationMessage = WGPUCompilationMessage(allocator.allocate(64))

        fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (index: UInt, struct: WGPUCompilationMessage) -> Unit): ArrayHolder<WGPUCompilationMessage> {
            // Allocates one block of count times 64 bytes. Element index starts at index times 64,
            // so index 2 begins at byte 128. Its slice runs to the end of the block, but the
            // accessors only touch its first 64 bytes. With a count of 0, provider is never
            // called.
            val whole = allocator.allocate(64L * count.toLong())
            (0u until count).forEach { index ->
                provider(index, WGPUCompilationMessage(JvmNativeAddress(whole.handler.asSlice(index.toLong() * 64L))))
            }
            return ArrayHolder(whole)
        }
    }
}
