package vet.inpulse.krafiks.wgpu

import io.dalbeto.wgpu.WGPUBindGroupEntry

/**
 * Sealed set of resource kinds, each filling one native bind group entry in `setup`.
 */
sealed interface BindGroupEntry {
    val binding: Int
    fun setup(entry: WGPUBindGroupEntry)
}
