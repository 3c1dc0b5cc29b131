package vet.inpulse.krafiks.angle

/**
 * Binds the new VAO for block's setup, then unbinds; unbind skipped if block throws.
 */
inline fun vertexArrayObject(block:(VertexArrayObject) -> Unit): VertexArrayObject {
    val vao = VertexArrayObject()
    vao.bind()
    block(vao)
    vao.unbind()
    return vao
}
