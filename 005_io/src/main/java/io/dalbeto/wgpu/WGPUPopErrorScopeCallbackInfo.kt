/*
 * Maps a 40-byte native struct onto a Kotlin interface so its five fields are read and written
 * directly in foreign memory. The companion allocates single structs or contiguous arrays from a
 * MemoryAllocator and wraps each address in ByReference. The accessors use the offset and layout
 * constants, which must stay in step with LAYOUT. Pointer fields are wrapped as WGPUChainedStruct
 * or CallbackHolder on read and stored as their handler address on write.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.C_INT
import ffi.C_POINTER
import ffi.CStructure
import ffi.CallbackHolder
import ffi.JvmNativeAddress
import ffi.MemoryAllocator

import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

interface WGPUPopErrorScopeCallbackInfo: CStructure {
	var nextInChain: WGPUChainedStruct?
	var mode: UInt
	var callback: CallbackHolder<WGPUPopErrorScopeCallback>?
	var userdata1: JvmNativeAddress?
	var userdata2: JvmNativeAddress?

	companion object {
		operator fun invoke(address: JvmNativeAddress): WGPUPopErrorScopeCallbackInfo = WGPUPopErrorScopeCallbackInfo.ByReference(address)
		fun allocate(allocator: MemoryAllocator): WGPUPopErrorScopeCallbackInfo = allocator.allocate(40L)
			.let { WGPUPopErrorScopeCallbackInfo(it) }
		// Calls provider once per index, in order, with a view over that element's slice; for size
		// 3 it allocates 120 bytes, and element 2 starts at offset 80.
		fun allocateArray(allocator: MemoryAllocator, size: UInt, provider: (UInt, WGPUPopErrorScopeCallbackInfo) -> Unit): ArrayHolder<WGPUPopErrorScopeCallbackInfo> = allocator.allocate(40 * size.toLong())
			.also { address ->
				// Each element is a 40-byte slice of the allocated block
				(0u until size).forEach { index ->
					address.handler.asSlice(index.toLong() * 40L)
						.let { JvmNativeAddress(it) }
						.let { WGPUPopErrorScopeCallbackInfo(it) }
						.let { provider(index, it) }
				}
			}
			.let { ArrayHolder(it) }

		// Four bytes of padding after the 4-byte mode put callback on an 8-byte boundary at offset
		// 16, giving 40 bytes in all.
		internal val LAYOUT: StructLayout = MemoryLayout.structLayout(
			C_POINTER.withName("nextInChain"),
			C_INT.withName("mode"),
			MemoryLayout.paddingLayout(4),
			C_POINTER.withName("callback"),
			C_POINTER.withName("userdata1"),
			C_POINTER.withName("userdata2")
		).withName("WGPUPopErrorScopeCallbackInfo")
		val nextInChainOffset = 0L
		val nextInChainLayout: ValueLayout = C_POINTER
		val modeOffset = 8L
		val modeLayout: ValueLayout = C_INT
		val callbackOffset = 16L
		val callbackLayout: ValueLayout = C_POINTER
		val userdata1Offset = 24L
		val userdata1Layout: ValueLayout = C_POINTER
		val userdata2Offset = 32L
		val userdata2Layout: ValueLayout = C_POINTER
	}

	@JvmInline
	value class ByReference(override val handler: JvmNativeAddress): WGPUPopErrorScopeCallbackInfo {
		override var nextInChain: WGPUChainedStruct?
			get() = get(nextInChainLayout, nextInChainOffset)
				.run(WGPUChainedStruct::invoke)
			set(value) = set(nextInChainLayout, nextInChainOffset, value?.handler)
		override var mode: UInt
			get() = getUInt(modeOffset)
			set(value) = set(modeOffset, value)
		override var callback: CallbackHolder<WGPUPopErrorScopeCallback>?
			get() = get(callbackLayout, callbackOffset)
				.run(::CallbackHolder)
			set(value) = set(callbackLayout, callbackOffset, value?.handler)
		override var userdata1: JvmNativeAddress?
			get() = get(userdata1Layout, userdata1Offset)
			set(value) = set(userdata1Layout, userdata1Offset, value)
		override var userdata2: JvmNativeAddress?
			get() = get(userdata2Layout, userdata2Offset)
			set(value) = set(userdata2Layout, userdata2Offset, value)
	}
}
