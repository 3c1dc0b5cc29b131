/*
 * Draw command recording uniform and vertex ranges plus vertex count.
 */
package vet.inpulse.krafiks.wgpu

data class FilledCommand(
    val uniformOffset: Long,
    val uniformLength: Long,
    val vertexCount: Long,
    val vertexOffset: Long,
    val vertexLength: Long,
) : RenderCommand
