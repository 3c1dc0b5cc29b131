/*
 * One layout slot: binding index, resource kind, and shader stages, which default to
 * ShaderStage.All.
 */
package vet.inpulse.krafiks.wgpu

data class BindGroupLayoutEntry(
    val binding: Int,
    val resource: ResourceLayoutObject,
    val visibility: Set<ShaderStage> = ShaderStage.All
)
