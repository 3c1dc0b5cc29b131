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

/**
 * Compiles and links a GLES 3.0 program from GLSL sources. Its active uniform blocks get the
 * binding points 0, 1, 2... in block order, recorded by name in [GlShaderProgram.blockBindings].
 * A compile or link failure throws with the driver's log.
 */
fun createProgram(vertexSource: String, fragmentSource: String): GlShaderProgram {
    fun compile(type: UInt, source: String): UInt {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        if (GLES30.glGetShaderiv(shader, GL_COMPILE_STATUS) == 0) {
            val log = GLES30.glGetShaderInfoLog(shader)
            GLES30.glDeleteShader(shader)
            error("shader compilation failed: $log")
        }
        return shader
    }

    val vertex = compile(GL_VERTEX_SHADER, vertexSource)
    val fragment = compile(GL_FRAGMENT_SHADER, fragmentSource)
    val program = GLES30.glCreateProgram()
    GLES30.glAttachShader(program, vertex)
    GLES30.glAttachShader(program, fragment)
    GLES30.glLinkProgram(program)
    // The shaders are flagged for deletion; they go once the program is deleted.
    GLES30.glDeleteShader(vertex)
    GLES30.glDeleteShader(fragment)
    if (GLES30.glGetProgramiv(program, GL_LINK_STATUS) == 0) {
        val log = GLES30.glGetProgramInfoLog(program)
        GLES30.glDeleteProgram(program)
        error("program link failed: $log")
    }

    val blockCount = GLES30.glGetProgramiv(program, GL_ACTIVE_UNIFORM_BLOCKS)
    val bindings = HashMap<String, Int>()
    for (block in 0 until blockCount) {
        val name = GLES30.glGetActiveUniformBlockName(program, block)
        GLES30.glUniformBlockBinding(program, block, block)
        bindings[name] = block
    }
    return GlShaderProgram(program, bindings)
}
