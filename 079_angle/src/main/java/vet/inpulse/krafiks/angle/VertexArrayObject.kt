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

/**
 * A GL vertex array object. The attribute calls record into this VAO only while it is bound, and
 * read from the buffer bound to GL_ARRAY_BUFFER at that moment.
 */
class VertexArrayObject : AutoCloseable {
    val handle: UInt

    init {
        val names = UIntArray(1)
        GLES30.glGenVertexArrays(1, names)
        // Zero is never a valid VAO name.
        handle = if (names[0] != 0u) names[0] else error("glGenVertexArrays failed")
    }

    fun bind() {
        GLES30.glBindVertexArray(handle)
    }

    fun unbind() {
        GLES30.glBindVertexArray(0u)
    }

    /**
     * Float attribute of [size] components, [offset] bytes into each [stride]-byte record; a
     * non-zero [divisor] advances it per instance instead of per vertex.
     */
    fun attribute(index: Int, size: Int, stride: Int = 0, offset: Int = 0, divisor: Int = 0) {
        GLES30.glEnableVertexAttribArray(index)
        GLES30.glVertexAttribPointer(index, size, GL_FLOAT, false, stride, offset)
        GLES30.glVertexAttribDivisor(index, divisor)
    }

    /** Integer attribute (read without conversion to float), laid out as in [attribute]. */
    fun intAttribute(index: Int, size: Int, type: UInt, stride: Int = 0, offset: Int = 0, divisor: Int = 0) {
        GLES30.glEnableVertexAttribArray(index)
        GLES30.glVertexAttribIPointer(index, size, type, stride, offset)
        GLES30.glVertexAttribDivisor(index, divisor)
    }

    override fun close() {
        val names = UIntArray(1)
        names[0] = handle
        GLES30.glDeleteVertexArrays(1, names)
    }
}
