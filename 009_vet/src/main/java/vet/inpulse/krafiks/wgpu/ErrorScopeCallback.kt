/*
 * Holds one native pop-error-scope callback that forwards to a swappable Kotlin handler,
 * allocating the native structures lazily once.
 */
package vet.inpulse.krafiks.wgpu

import ffi.CallbackHolder
import ffi.MemoryAllocator

import io.dalbeto.wgpu.WGPUPopErrorScopeCallback
import io.dalbeto.wgpu.WGPUPopErrorScopeCallbackInfo

import kotlinx.atomicfu.atomic

class ErrorScopeCallback {
    val allocator = MemoryAllocator()

    /**
     * Atomic so it can be replaced from another thread; a null handler makes native calls no-ops.
     */
    var realCb: WGPUPopErrorScopeCallback? by atomic(null)

    val errorScopeCallback: CallbackHolder<WGPUPopErrorScopeCallback> by lazy {
        WGPUPopErrorScopeCallback.allocate(allocator) { status, type, message, userdata1, userdata2 ->
            realCb?.invoke(status, type, message, userdata1, userdata2)
        }
    }

    val callbackInfo: WGPUPopErrorScopeCallbackInfo by lazy {
        WGPUPopErrorScopeCallbackInfo.allocate(allocator).apply {
            callback = errorScopeCallback
            // Userdata2 points to a buffer holding the callback handler's address.
            userdata2 = allocator.bufferOfAddress(errorScopeCallback.handler).handler
        }
    }
}
