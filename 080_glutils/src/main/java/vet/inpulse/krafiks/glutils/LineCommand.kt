package vet.inpulse.krafiks.glutils

/** Instanced line with a per-point stride. */
internal data class LineCommand(
    val uniformOffset: Int, val uniformLength: Int,
    val dataOffset: Int, val dataLength: Int,
    val instanceCount: Int,
    val pointStride: Int,
) : RenderCommand
