/*
 * Groups a program, a vertex array and draw settings. close deletes the program, the vertex array
 * and any index buffer.
 */
package vet.inpulse.krafiks.angle

class GlPipeline(
    val program: GlShaderProgram,
    val vao: VertexArrayObject,
    val drawMode: UInt,
    val indexBuffer: GlBuffer? = null,
    val indexCount: Int = 0,
) : AutoCloseable {

    fun bind() {
        program.use()
        vao.bind()
    }

    fun unbind() {
        vao.unbind()
    }

    override fun close() {
        program.close()
        vao.close()
        indexBuffer?.close()
    }
}
