/*
 * A render command holding offset and length pairs for uniform and data ranges, plus an instance
 * count.
 */
package vet.inpulse.krafiks.wgpu

data class QuadCommand(
    val uniformOffset: Long,
    val uniformLength: Long,
    val dataOffset: Long,
    val dataLength: Long,
    val instanceCount: Long,
) : RenderCommand
