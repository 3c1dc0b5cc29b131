package vet.inpulse.krafiks.glutils

/** Instanced quads. */
internal data class QuadCommand(
    val uniformOffset: Int, val uniformLength: Int,
    val dataOffset: Int, val dataLength: Int,
    val instanceCount: Int
) : RenderCommand
