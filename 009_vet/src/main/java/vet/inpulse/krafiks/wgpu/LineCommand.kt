/*
 * A RenderCommand that carries uniform and data offset/length ranges plus an instance count.
 */
package vet.inpulse.krafiks.wgpu

data class LineCommand(
    val uniformOffset: Long,
    val uniformLength: Long,
    val dataOffset: Long,
    val dataLength: Long,
    val instanceCount: Long,
) : RenderCommand
