/*
 * Describes how a bind group layout slot sees a buffer, where a null field means a default.
 */
package vet.inpulse.krafiks.wgpu

import io.dalbeto.wgpu.WGPUBindGroupLayoutEntry

data class BufferBindingLayout(
    val hasDynamicOffset: Boolean? = null,
    val minBindingSize: Int? = null,
    val type: BufferBindingType? = null,
) : ResourceLayoutObject {
    /**
     * Writes into the entry's nested buffer layout: a null flag becomes false and a null minimum
     * size becomes 0.
     */
    override fun set(entry: WGPUBindGroupLayoutEntry) {
        entry.buffer.apply {
            this.hasDynamicOffset = this@BufferBindingLayout.hasDynamicOffset ?: false
            this.minBindingSize = this@BufferBindingLayout.minBindingSize?.toULong() ?: 0U
            // Native buffer binding type values: 2 = uniform, 3 = storage, 4 = read-only storage
            this.type = when (this@BufferBindingLayout.type) {
                BufferBindingType.Storage -> 3u
                BufferBindingType.ReadonlyStorage -> 4u
                else -> 2u
            }
        }
    }
}
