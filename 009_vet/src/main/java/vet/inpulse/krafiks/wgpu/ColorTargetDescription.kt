package vet.inpulse.krafiks.wgpu

/**
 * Describes one colour target: texture format, optional blend, written channels.
 */
data class ColorTargetDescription(
    val format: TextureFormat,
    val blend: BlendState? = null,
    val writeMask: Set<ColorChannel> = ColorChannel.All
)
