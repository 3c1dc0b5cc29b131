package vet.inpulse.krafiks.angle

class GlShaderProgram(
    val handle: UInt,
    val blockBindings: Map<String, Int>,
) : AutoCloseable {

    fun use() {
        GLES30.glUseProgram(handle)
    }

    /**
     * Throws when the name is missing, where bindUniformBuffer skips it quietly.
     */
    fun blockBinding(name: String): Int = blockBindings[name]
        ?: error("Program has no active uniform block '$name'")

    fun bindUniformBuffer(name: String, buffer: GlBuffer, offset: Int, length: Int) {
        // A missing block is skipped, so a block the compiler dropped as unused doesn't make the
        // bind fail.
        val bindingIndex = blockBindings[name] ?: return  // no active uniform block with this name
        GLES30.glBindBufferRange(GLES30.GL_UNIFORM_BUFFER, bindingIndex.toUInt(), buffer.handle, offset, length)
    }

    override fun close() {
        GLES30.glDeleteProgram(handle)
    }
}
