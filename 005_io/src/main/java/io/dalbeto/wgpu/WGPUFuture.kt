/*
 * Maps a native struct with one C_LONG field named id: ByReference reads and writes it in place,
 * and the companion allocates one struct or a contiguous array, passing each element view to a
 * callback.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_LONG
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUFuture: CStructure {

	var id : ULong

	@JvmInline
	value class ByReference(override val handler: JvmNativeAddress): WGPUFuture {

		/**
		 * Reads and writes go straight to native memory at idOffset, and nothing is cached on the
		 * Kotlin side.
		 */
		override var id: ULong
			get() = getULong(idOffset)
			set(value) = set(idOffset, value)
	}

	companion object {
		internal val LAYOUT: StructLayout =
			MemoryLayout.structLayout(
				C_LONG.withName("id")
			).withName("WGPUFuture")

		var idOffset = 0L
		val idLayout: ValueLayout = C_LONG

		operator fun invoke(address: JvmNativeAddress): WGPUFuture =
			ByReference(address)

		fun allocate(allocator: MemoryAllocator): WGPUFuture =
			invoke(allocator.allocate(LAYOUT.byteSize()))

		fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUFuture) -> Unit): ArrayHolder<WGPUFuture> {
			val arrayAddress = allocator.allocate(LAYOUT.byteSize() * count.toLong())
			for (i in 0u until count) {
				// Element i starts at i times the struct size. Because asSlice is given only an
				// offset, each view runs to the end of the block.
				val address = JvmNativeAddress(arrayAddress.handler.asSlice(i.toLong() * LAYOUT.byteSize()))
				provider(i, invoke(address))
			}
			return ArrayHolder(arrayAddress)
		}
	}
}
