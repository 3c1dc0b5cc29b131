/*
 * Links the program, then binds a new vertex array while vaoSetup records attribute state into it,
 * and unbinds it before building the GlPipeline.
 */
@file:JvmName("GlPipelineKt")

package vet.inpulse.krafiks.angle

inline fun createPipeline(
    vertexSource: String,
    fragmentSource: String,
    drawMode: UInt,
    indexBuffer: GlBuffer? = null,
    indexCount: Int = 0,
    vaoSetup: (VertexArrayObject) -> Unit,
): GlPipeline {
    val program = createProgram(vertexSource, fragmentSource)
    val vao = VertexArrayObject()
    vao.bind()
    vaoSetup(vao)
    vao.unbind()
    return GlPipeline(program, vao, drawMode, indexBuffer, indexCount)
}
