/*
 * Holds bind group layouts in order plus an optional label, built from a list or from varargs.
 */
package vet.inpulse.krafiks.wgpu

data class PipelineLayout(
    val bindGroupLayouts: List<BindGroupLayout>,
    val label: String? = null,
) {
    constructor(vararg bindGroupLayouts: BindGroupLayout) : this(bindGroupLayouts.toList())
}
