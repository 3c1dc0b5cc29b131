/*
 * Maps a native struct made of an embedded WGPUFuture, a C_INT completed flag and 4 padding bytes.
 * ByReference reads fields in place. The companion allocates one struct or a contiguous array,
 * hands each element view to a callback, then returns the ArrayHolder.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_INT
import ffi.CStructure
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUFutureWaitInfo: CStructure {

	val future: WGPUFuture

	var completed : Boolean

	@JvmInline
	value class ByReference(override val handler: JvmNativeAddress): WGPUFutureWaitInfo {

		override val future : WGPUFuture
			get() =
				WGPUFuture(JvmNativeAddress(handler.handler.asSlice(futureOffset, futureLayout.byteSize())))

		override var completed: Boolean
			get() = getInt(completedOffset).toBoolean()
			set(value) = set(completedOffset, value)
	}

	companion object {
		internal val LAYOUT: StructLayout =
			MemoryLayout.structLayout(
				WGPUFuture.LAYOUT.withName("future"),
				C_INT.withName("completed"),
				MemoryLayout.paddingLayout(4)
			).withName("WGPUFutureWaitInfo")

		var futureOffset = 0L
		val futureLayout: StructLayout = WGPUFuture.LAYOUT

		/**
		 * This fixed value must equal the byte size of WGPUFuture.LAYOUT, because completed
		 * follows future directly in LAYOUT.
		 */
		val completedOffset = 8L
		val completedLayout: ValueLayout = C_INT

		operator fun invoke(address: JvmNativeAddress): WGPUFutureWaitInfo =
			ByReference(address)

		fun allocate(allocator: MemoryAllocator): WGPUFutureWaitInfo =
			invoke(allocator.allocate(LAYOUT.byteSize()))

		fun allocateArray(allocator: MemoryAllocator, count: UInt, provider: (UInt, WGPUFutureWaitInfo) -> Unit): ArrayHolder<WGPUFutureWaitInfo> {
			// The stride is LAYOUT.byteSize(), so it includes the trailing padding. With a count
			// of 0, nothing is sliced and provider never runs.
			val arrayAddress = allocator.allocate(LAYOUT.byteSize() * count.toLong())
			for (i in 0u until count) {
				val address = JvmNativeAddress(arrayAddress.handler.asSlice(i.toLong() * LAYOUT.byteSize()))
				provider(i, invoke(address))
			}
			return ArrayHolder(arrayAddress)
		}
	}
}
