/*
 * Groups primitive topology, front face, cull mode and an optional index format.
 */
package vet.inpulse.krafiks.wgpu

@OptIn(ExperimentalUnsignedTypes::class)
public data class TopologyDescription(
    val topology: PrimitiveTopology,
    val frontFace: FrontFace,
    val cullMode: CullMode,
    val indexFormat: IndexFormat? = null
)
