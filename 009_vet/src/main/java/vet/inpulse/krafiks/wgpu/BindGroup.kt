/*
 * Wraps a native WebGPU bind group. `create` fills a temporary descriptor from a layout and an
 * entry list, has the device build the group, and hands the caller the handle to free with
 * `release`.
 */
package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import io.dalbeto.wgpu.WGPUBindGroupDescriptor
import io.dalbeto.wgpu.WGPUBindGroupEntry
import io.dalbeto.wgpu.wgpuBindGroupRelease
import io.dalbeto.wgpu.wgpuDeviceCreateBindGroup

/**
 * Define resources like uniforms, read-only storage buffers, samplers, and textures used in the shader
 */
class BindGroup private constructor(
    val bindGroup: JvmNativeAddress
) {
    fun release() {
        wgpuBindGroupRelease(bindGroup)
    }

    companion object {
        fun create(device: JvmNativeAddress, layout: JvmNativeAddress, entries: List<BindGroupEntry>): BindGroup =
            MemoryAllocator().use {
                val descriptor = WGPUBindGroupDescriptor.allocate(it)
                descriptor.layout = layout
                descriptor.entryCount = entries.size.toULong()
                descriptor.entries = WGPUBindGroupEntry.allocateArray(it, entries.size.toUInt()) { i, entry ->
                    entries[i.toInt()].setup(entry)
                }

                // `!!` turns a null handle from the device into a NullPointerException.
                val bindGroup = wgpuDeviceCreateBindGroup(device, descriptor)!!
                BindGroup(bindGroup)
            }
    }
}
