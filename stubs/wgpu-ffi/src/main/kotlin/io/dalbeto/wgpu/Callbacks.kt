// Stand-in for the wgpu callback types the 005_io wrappers name. A callback is handed to native code
// as an upcall stub allocated in the caller's MemoryAllocator.
package io.dalbeto.wgpu

import ffi.CallbackHolder
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

fun nullable(segment: MemorySegment): JvmNativeAddress? =
    segment.takeIf { it.address() != 0L }?.let(::JvmNativeAddress)

/**
 * Upcall stub for [target], a public method of [owner] whose parameters match [descriptor]
 * (struct arguments arrive as MemorySegment).
 */
fun <T> upcall(allocator: MemoryAllocator, owner: Any, target: String, type: MethodType, descriptor: FunctionDescriptor): CallbackHolder<T> {
    // publicLookup only sees public members of public classes, so Native and call must stay
    // public.
    val handle = MethodHandles.publicLookup().bind(owner, target, type)
    return CallbackHolder(JvmNativeAddress(Linker.nativeLinker().upcallStub(handle, descriptor, allocator.arena)))
}

/** `void (*)(WGPUPopErrorScopeStatus, WGPUErrorType, WGPUStringView message, void*, void*)` */
fun interface WGPUPopErrorScopeCallback {
    fun invoke(status: Int, type: Int, message: WGPUStringView?, userdata1: JvmNativeAddress?, userdata2: JvmNativeAddress?)

    class Native(private val callback: WGPUPopErrorScopeCallback) {
        fun call(status: Int, type: Int, message: MemorySegment, userdata1: MemorySegment, userdata2: MemorySegment) {
            callback.invoke(status, type, WGPUStringView(JvmNativeAddress(message)), nullable(userdata1), nullable(userdata2))
        }
    }

    companion object {
        fun allocate(allocator: MemoryAllocator, callback: WGPUPopErrorScopeCallback): CallbackHolder<WGPUPopErrorScopeCallback> =
            upcall(
                allocator, Native(callback), "call",
                MethodType.methodType(Void.TYPE, Int::class.java, Int::class.java, MemorySegment::class.java, MemorySegment::class.java, MemorySegment::class.java),
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, WGPUStringView.LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
            )
    }
}
