/*
 * Wraps a native wgpu texture handle together with its size, format and multisample flag. create
 * fills a texture descriptor inside a short-lived MemoryAllocator, asks the device for the
 * texture, and closes the allocator before returning, so only the native handle outlives the call.
 * view asks for a view of the texture with default settings, and release hands the handle back to
 * wgpu.
 */
package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import io.dalbeto.wgpu.WGPUTextureDescriptor
import io.dalbeto.wgpu.WGPUTextureDimension
import io.dalbeto.wgpu.WGPUTextureFormat
import io.dalbeto.wgpu.WGPUTextureUsage
import io.dalbeto.wgpu.wgpuDeviceCreateTexture
import io.dalbeto.wgpu.wgpuTextureCreateView
import io.dalbeto.wgpu.wgpuTextureRelease

/**
 * @param format the texture format
 */
class WgpuTexture private constructor (
    val texture: JvmNativeAddress,
    val size: Size3d,
    val format: WGPUTextureFormat,
    val multisampled: Boolean
) {

    companion object {

        @Suppress("LocalVariableName")
        fun create(
            device: JvmNativeAddress,
            size: Size3d,
            mipLevelCount: kotlin.Int,
            sampleCount: kotlin.Int,
            dimension: WGPUTextureDimension,
            format: WGPUTextureFormat,
            usage: WGPUTextureUsage,
            label: String? = null
        ): WgpuTexture {
            // Closed in the finally below, whether creation succeeds or throws.
            val scope = MemoryAllocator()
            try {
                val texture = WGPUTextureDescriptor.allocate(scope)
                // Inside with, names prefixed by this. are descriptor fields, while bare names
                // resolve to the parameters, so size.width reads the Size3d argument.
                with(texture) {
                    texture.label.setLabel(scope, label)
                    this.size.apply {
                        // toUInt reinterprets the bits, so a negative Int such as -1 becomes
                        // 4294967295 instead of failing.
                        width = size.width.toUInt()
                        height = size.height.toUInt()
                        depthOrArrayLayers = size.depth.toUInt()
                    }
                    this.mipLevelCount = mipLevelCount.toUInt()
                    this.sampleCount = sampleCount.toUInt()
                    this.dimension = dimension
                    this.format = format
                    this.usage = usage
                }

                val newTexture = wgpuDeviceCreateTexture(device, texture) ?: error("could not create texture")

                return WgpuTexture(
                    texture = newTexture,
                    size = size,
                    format = format,
                    multisampled = sampleCount > 1
                )
            } finally {
                scope.close()
            }
        }
    }

    fun view(): JvmNativeAddress {
        val scope = MemoryAllocator()

        return try {
            // Passing a null descriptor asks for a view with default settings, and a null result
            // throws NullPointerException through !!. Each call makes a new native view.
            wgpuTextureCreateView(
                texture,
                null
            )!!
        } finally {
            scope.close()
        }
    }

    fun release() {
        // Releases only the texture handle; views returned by view are not tracked or released
        // here.
        wgpuTextureRelease(texture)
    }

}
