/*
 * Holds the raw format and alpha-mode codes that a surface supports.
 */
package vet.inpulse.krafiks.wgpu

@OptIn(ExperimentalUnsignedTypes::class)
data class SurfaceCapabilities(
    val formats: List<UInt>,
    val alphaModes: List<UInt>
)
