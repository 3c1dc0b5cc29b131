/*
 * Describes a buffer range bound to a bind group slot and copies it into a native entry.
 */
package vet.inpulse.krafiks.wgpu

import io.dalbeto.wgpu.WGPUBindGroupEntry

data class BufferBindingEntry(
    override val binding: Int,
    val buffer: GpuBuffer,
    val offset: Long,
    val size: Long
) : BindGroupEntry {

    /**
     * Converts each signed field to the native unsigned type.
     */
    override fun setup(entry: WGPUBindGroupEntry) {
        entry.binding = binding.toUInt()
        entry.buffer = buffer.buffer
        entry.offset = offset.toULong()
        entry.size = size.toULong()
    }
}
