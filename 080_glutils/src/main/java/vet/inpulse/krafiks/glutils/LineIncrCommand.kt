package vet.inpulse.krafiks.glutils

/** Incremental line. */
internal data class LineIncrCommand(
    val uniformOffset: Int,
    val uniformLength: Int,
    val dataOffset: Int,
    val dataLength: Int,
    val instanceCount: Int
) : RenderCommand
