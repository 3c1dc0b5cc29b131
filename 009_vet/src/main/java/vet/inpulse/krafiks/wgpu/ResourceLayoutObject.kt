/*
 * Sealed set of layout kinds; each implementation writes its own settings into a native bind group
 * layout entry.
 */
package vet.inpulse.krafiks.wgpu

import io.dalbeto.wgpu.WGPUBindGroupLayoutEntry

sealed interface ResourceLayoutObject  {
    fun set(entry : WGPUBindGroupLayoutEntry)
}
