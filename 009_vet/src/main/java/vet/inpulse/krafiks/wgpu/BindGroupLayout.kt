/*
 * Ordered binding entries plus an optional label; the vararg constructor builds one without a
 * label.
 */
package vet.inpulse.krafiks.wgpu

data class BindGroupLayout(
    val entries: List<BindGroupLayoutEntry>,
    val label: String? = null
) {
    constructor(vararg bindGroupEntries: BindGroupLayoutEntry) : this(bindGroupEntries.toList())
}
