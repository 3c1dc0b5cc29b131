/*
 * A RenderCommand that carries only the offset and length of a uniform data range.
 */
package vet.inpulse.krafiks.wgpu

data class GridCommand(
    val uniformOffset: Long,
    val uniformLength: Long,
) : RenderCommand
