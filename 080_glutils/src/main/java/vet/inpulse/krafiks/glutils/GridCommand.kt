package vet.inpulse.krafiks.glutils

/** Grid. */
internal data class GridCommand(
    val uniformOffset: Int,
    val uniformLength: Int
) : RenderCommand
