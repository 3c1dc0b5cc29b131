/*
 * Wraps a native wgpu command encoder handle: create it from a device, finish it into a command
 * buffer, then release it.
 */
package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.memoryScope

import io.dalbeto.wgpu.WGPUCommandBufferDescriptor
import io.dalbeto.wgpu.WGPUCommandEncoderDescriptor
import io.dalbeto.wgpu.wgpuCommandEncoderFinish
import io.dalbeto.wgpu.wgpuCommandEncoderRelease
import io.dalbeto.wgpu.wgpuDeviceCreateCommandEncoder

class CommandEncoder private constructor(
    val encoder: JvmNativeAddress,
) {
    /**
     * Returns the native command buffer address; the `!!` throws if the native call returns null.
     */
    fun finish(label: String? = null): JvmNativeAddress {
        memoryScope { scope ->
            WGPUCommandBufferDescriptor.allocate(scope).apply {
                this.label.setLabel(scope, label)
            }
            return wgpuCommandEncoderFinish(encoder, null)!!
        }
    }

    /**
     * Frees the native encoder; the wrapper must not be used afterwards.
     */
    fun release() {
        wgpuCommandEncoderRelease(encoder)
    }

    companion object {
        /**
         * The descriptor lives inside the memory scope only for the duration of the native create
         * call.
         */
        fun create(device: JvmNativeAddress, label: String? = null): CommandEncoder {
            memoryScope { scope ->
                val descriptor = WGPUCommandEncoderDescriptor.allocate(scope).apply {
                    this.label.setLabel(scope, label)
                }
                val encoder = wgpuDeviceCreateCommandEncoder(device, descriptor)!!
                return CommandEncoder(encoder)
            }
        }
    }
}
