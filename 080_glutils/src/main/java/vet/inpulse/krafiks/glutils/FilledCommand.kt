package vet.inpulse.krafiks.glutils

/** Filled 2D primitive. */
internal data class FilledCommand(
    val uniformOffset: Int,
    val uniformLength: Int,
    val vertexCount: Int,
    val vertexOffset: Int,
    val vertexLength: Int
) : RenderCommand
