/*
 * Exposes part of the OpenGL ES 3.0 API as Kotlin functions over native downcall handles. Each
 * public wrapper converts Kotlin unsigned values to the signed Java ints that the C ABI takes,
 * then invokes its handle. Any pointer argument it builds lives in a confined Arena that is closed
 * when the wrapper returns, so results are copied out to Kotlin arrays or strings before then. Gen
 * and delete calls share two helpers that move object names between UIntArray and native int
 * arrays. The string queries first ask GL for the needed length, then size their output buffer
 * from it.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * ANGLE GLES 3.0 functions, called through `java.lang.foreign` on the `libGLESv2` that
 * [AngleLoader] resolves. Enums, bit masks and object names are unsigned (`GLenum`,
 * `GLbitfield`, `GLuint`), sizes and coordinates signed (`GLint`, `GLsizei`).
 *
 * Like [EGL], each function is linked on its first call, so a missing symbol fails only then.
 * All calls need the context made current by [AngleOffscreenContext] on the calling thread.
 */
object GLES30 {

    /**
     * The constants are unsigned so call sites read like the C API; each wrapper passes them on
     * with toInt(), which keeps the same 32-bit pattern.
     */
    const val GL_COLOR_BUFFER_BIT = 0x00004000u
    const val GL_UNSIGNED_BYTE = 0x1401u
    const val GL_RGBA = 0x1908u
    const val GL_NEAREST = 0x2600u
    const val GL_VENDOR = 0x1F00u
    const val GL_RENDERER = 0x1F01u
    const val GL_VERSION = 0x1F02u
    const val GL_RGBA8 = 0x8058u
    const val GL_UNIFORM_BUFFER = 0x8A11u
    const val GL_READ_FRAMEBUFFER = 0x8CA8u
    const val GL_DRAW_FRAMEBUFFER = 0x8CA9u
    const val GL_FRAMEBUFFER_COMPLETE = 0x8CD5u
    const val GL_COLOR_ATTACHMENT0 = 0x8CE0u
    const val GL_FRAMEBUFFER = 0x8D40u
    const val GL_RENDERBUFFER = 0x8D41u

    private val I = ValueLayout.JAVA_INT
    private val F = ValueLayout.JAVA_FLOAT
    private val J = ValueLayout.JAVA_LONG
    private val B = ValueLayout.JAVA_BYTE
    private val P = ValueLayout.ADDRESS

    /**
     * Kotlin's lazy defaults to synchronized mode, so if two threads read the same property first,
     * the symbol is still looked up and the handle created only once.
     */
    private fun function(name: String, descriptor: FunctionDescriptor): Lazy<MethodHandle> = lazy {
        AngleLoader.linker.downcallHandle(AngleLoader.glesLib.findOrThrow(name), descriptor)
    }

    /**
     * Shorthand for a descriptor with no return value: void(I, P) describes a C function taking a
     * GLint and a pointer and returning nothing.
     */
    private fun void(vararg args: java.lang.foreign.MemoryLayout) = FunctionDescriptor.ofVoid(*args)

    // Buffers
    private val genBuffers by function("glGenBuffers", void(I, P))
    private val deleteBuffers by function("glDeleteBuffers", void(I, P))
    private val bindBuffer by function("glBindBuffer", void(I, I))
    private val bindBufferBase by function("glBindBufferBase", void(I, I, I))
    private val bindBufferRange by function("glBindBufferRange", void(I, I, I, J, J))
    /**
     * The size slot is J because glBufferData takes a GLsizeiptr, which is pointer-sized; the
     * usage enum stays I.
     */
    private val bufferData by function("glBufferData", void(I, J, P, I))
    private val bufferSubData by function("glBufferSubData", void(I, J, J, P))

    // Framebuffers and renderbuffers
    private val genFramebuffers by function("glGenFramebuffers", void(I, P))
    private val deleteFramebuffers by function("glDeleteFramebuffers", void(I, P))
    private val bindFramebuffer by function("glBindFramebuffer", void(I, I))
    private val genRenderbuffers by function("glGenRenderbuffers", void(I, P))
    private val deleteRenderbuffers by function("glDeleteRenderbuffers", void(I, P))
    private val bindRenderbuffer by function("glBindRenderbuffer", void(I, I))
    private val renderbufferStorage by function("glRenderbufferStorage", void(I, I, I, I))
    private val renderbufferStorageMultisample by function("glRenderbufferStorageMultisample", void(I, I, I, I, I))
    private val framebufferRenderbuffer by function("glFramebufferRenderbuffer", void(I, I, I, I))
    /**
     * This is one of the few descriptors with a result: a GLenum status, read back as a boxed Int
     * in glCheckFramebufferStatus.
     */
    private val checkFramebufferStatus by function("glCheckFramebufferStatus", FunctionDescriptor.of(I, I))
    private val blitFramebuffer by function("glBlitFramebuffer", void(I, I, I, I, I, I, I, I, I, I))
    private val readBuffer by function("glReadBuffer", void(I))
    private val readPixels by function("glReadPixels", void(I, I, I, I, I, I, P))
    private val pixelStorei by function("glPixelStorei", void(I, I))

    // State
    private val getString by function("glGetString", FunctionDescriptor.of(P, I))
    private val getIntegerv by function("glGetIntegerv", void(I, P))
    private val viewport by function("glViewport", void(I, I, I, I))
    private val scissor by function("glScissor", void(I, I, I, I))
    private val enable by function("glEnable", void(I))
    private val disable by function("glDisable", void(I))
    private val blendFunc by function("glBlendFunc", void(I, I))
    private val clearColor by function("glClearColor", void(F, F, F, F))
    private val clear by function("glClear", void(I))
    private val finish by function("glFinish", void())

    // Vertex arrays and drawing
    private val genVertexArrays by function("glGenVertexArrays", void(I, P))
    private val deleteVertexArrays by function("glDeleteVertexArrays", void(I, P))
    private val bindVertexArray by function("glBindVertexArray", void(I))
    private val enableVertexAttribArray by function("glEnableVertexAttribArray", void(I))
    /**
     * The normalized flag is one byte wide (B) because GLboolean is an unsigned char. The last
     * slot is a pointer even though callers pass a buffer offset.
     */
    private val vertexAttribPointer by function("glVertexAttribPointer", void(I, I, I, B, I, P))
    private val vertexAttribIPointer by function("glVertexAttribIPointer", void(I, I, I, I, P))
    private val vertexAttribDivisor by function("glVertexAttribDivisor", void(I, I))
    private val drawArrays by function("glDrawArrays", void(I, I, I))
    /**
     * The fourth slot is a pointer because the C signature takes const void*. With an element
     * buffer bound, GL reads that pointer as a byte offset.
     */
    private val drawElementsInstanced by function("glDrawElementsInstanced", void(I, I, I, P, I))

    // Shaders and programs
    private val createShader by function("glCreateShader", FunctionDescriptor.of(I, I))
    private val shaderSource by function("glShaderSource", void(I, I, P, P))
    private val compileShader by function("glCompileShader", void(I))
    private val getShaderiv by function("glGetShaderiv", void(I, I, P))
    private val getShaderInfoLog by function("glGetShaderInfoLog", void(I, I, P, P))
    private val deleteShader by function("glDeleteShader", void(I))
    private val createProgram by function("glCreateProgram", FunctionDescriptor.of(I))
    private val attachShader by function("glAttachShader", void(I, I))
    private val linkProgram by function("glLinkProgram", void(I))
    private val getProgramiv by function("glGetProgramiv", void(I, I, P))
    private val getProgramInfoLog by function("glGetProgramInfoLog", void(I, I, P, P))
    private val useProgram by function("glUseProgram", void(I))
    private val deleteProgram by function("glDeleteProgram", void(I))
    private val getActiveUniformBlockName by function("glGetActiveUniformBlockName", void(I, I, I, P, P))
    private val uniformBlockBinding by function("glUniformBlockBinding", void(I, I, I))

    /** Runs a gen call that fills [names] (n entries) with new object names. */
    private fun gen(handle: MethodHandle, n: Int, names: UIntArray) {
        // The arena is freed when use returns, so the names are copied into the UIntArray inside
        // the block. If n is larger than names.size, the copy loop throws after GL has already
        // created the objects.
        Arena.ofConfined().use { arena ->
            val out = arena.allocate(I, n.toLong())
            // The Int and MemorySegment arguments match the (I, P) descriptor. GL writes the names
            // as 32-bit values, and toUInt keeps their bits, so names at or above 2^31 stay
            // positive on the Kotlin side.
            handle.invoke(n, out)
            for (i in 0 until n) names[i] = out.getAtIndex(I, i.toLong()).toUInt()
        }
    }

    /** Runs a delete call on the first n names of [names]. */
    private fun delete(handle: MethodHandle, n: Int, names: UIntArray) {
        // The C function reads a GLuint array, so the names are staged in native memory first. An
        // n larger than names.size throws while filling that memory, before the native call runs.
        Arena.ofConfined().use { arena ->
            val input = arena.allocate(I, n.toLong())
            for (i in 0 until n) input.setAtIndex(I, i.toLong(), names[i].toInt())
            handle.invoke(n, input)
        }
    }

    /**
     * Native calls take off-heap memory only; a heap segment (from an array or a heap ByteBuffer)
     * is copied into [arena] first. NULL stays NULL.
     */
    private fun native(arena: Arena, data: MemorySegment, size: Long): MemorySegment =
        if (data == MemorySegment.NULL || data.isNative) data
        else arena.allocate(size).also { MemorySegment.copy(data, 0, it, 0, size) }

    fun glGenBuffers(n: Int, buffers: UIntArray) = gen(genBuffers, n, buffers)
    fun glDeleteBuffers(n: Int, buffers: UIntArray) = delete(deleteBuffers, n, buffers)
    fun glBindBuffer(target: UInt, buffer: UInt) {
        // Object names and targets are reinterpreted with toInt(); binding name 0 unbinds the
        // target, as in GL.
        bindBuffer.invoke(target.toInt(), buffer.toInt())
    }
    fun glBindBufferBase(target: UInt, index: UInt, buffer: UInt) {
        bindBufferBase.invoke(target.toInt(), index.toInt(), buffer.toInt())
    }
    fun glBindBufferRange(target: UInt, index: UInt, buffer: UInt, offset: Int, size: Int) {
        // Offset and size widen from Int to Long to fit the GLintptr and GLsizeiptr slots of the
        // descriptor.
        bindBufferRange.invoke(target.toInt(), index.toInt(), buffer.toInt(), offset.toLong(), size.toLong())
    }

    fun glBufferData(target: UInt, size: Long, data: MemorySegment, usage: UInt) {
        // The arena only matters when data is a heap segment: native() then copies size bytes into
        // it. GL copies the data during the call, so freeing the copy when use returns is fine.
        // Data shorter than size makes that copy throw.
        Arena.ofConfined().use { arena ->
            bufferData.invoke(target.toInt(), size, native(arena, data, size), usage.toInt())
        }
    }

    fun glBufferSubData(target: UInt, offset: Long, size: Long, data: MemorySegment) {
        // The staging works as in glBufferData, but only size bytes are copied, starting at the
        // segment's byte 0; offset applies only to the GL buffer.
        Arena.ofConfined().use { arena ->
            bufferSubData.invoke(target.toInt(), offset, size, native(arena, data, size))
        }
    }

    fun glGenFramebuffers(n: Int, framebuffers: UIntArray) = gen(genFramebuffers, n, framebuffers)
    fun glDeleteFramebuffers(n: Int, framebuffers: UIntArray) = delete(deleteFramebuffers, n, framebuffers)
    fun glBindFramebuffer(target: UInt, framebuffer: UInt) {
        bindFramebuffer.invoke(target.toInt(), framebuffer.toInt())
    }
    fun glGenRenderbuffers(n: Int, renderbuffers: UIntArray) = gen(genRenderbuffers, n, renderbuffers)
    fun glDeleteRenderbuffers(n: Int, renderbuffers: UIntArray) = delete(deleteRenderbuffers, n, renderbuffers)
    fun glBindRenderbuffer(target: UInt, renderbuffer: UInt) {
        bindRenderbuffer.invoke(target.toInt(), renderbuffer.toInt())
    }
    fun glRenderbufferStorage(target: UInt, internalFormat: UInt, width: Int, height: Int) {
        renderbufferStorage.invoke(target.toInt(), internalFormat.toInt(), width, height)
    }
    fun glRenderbufferStorageMultisample(target: UInt, samples: Int, internalFormat: UInt, width: Int, height: Int) {
        renderbufferStorageMultisample.invoke(target.toInt(), samples, internalFormat.toInt(), width, height)
    }
    fun glFramebufferRenderbuffer(target: UInt, attachment: UInt, renderbufferTarget: UInt, renderbuffer: UInt) {
        framebufferRenderbuffer.invoke(target.toInt(), attachment.toInt(), renderbufferTarget.toInt(), renderbuffer.toInt())
    }
    /**
     * invoke returns a boxed Int here. The cast and toUInt give a GLenum that callers can compare
     * with GL_FRAMEBUFFER_COMPLETE directly.
     */
    fun glCheckFramebufferStatus(target: UInt): UInt =
        (checkFramebufferStatus.invoke(target.toInt()) as Int).toUInt()

    fun glBlitFramebuffer(
        srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int,
        dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int,
        mask: UInt, filter: UInt,
    ) {
        blitFramebuffer.invoke(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask.toInt(), filter.toInt())
    }
    fun glReadBuffer(src: UInt) {
        readBuffer.invoke(src.toInt())
    }

    /** Reads into [pixels], which must be native memory of at least width * height * 4 bytes. */
    fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: UInt, type: UInt, pixels: MemorySegment) {
        // Unlike glBufferData, no arena copy is made here. GL writes straight into the caller's
        // segment, and the pixels can be read from it once the call returns.
        readPixels.invoke(x, y, width, height, format.toInt(), type.toInt(), pixels)
    }
    fun glPixelStorei(pname: UInt, param: Int) {
        pixelStorei.invoke(pname.toInt(), param)
    }

    /**
     * The returned pointer refers to a string owned by the GL implementation, so its text is read
     * out and nothing is freed here.
     */
    fun glGetString(name: UInt): String? =
        (getString.invoke(name.toInt()) as MemorySegment).readCStringAscii()

    fun glGetIntegerv(pname: UInt, data: IntArray) {
        // Only data.size values are copied back to the caller. For example, a viewport query,
        // which yields four ints, fills just x when data has one element.
        Arena.ofConfined().use { arena ->
            // Queries that return several values write past the first; 16 ints covers them.
            val out = arena.allocate(I, maxOf(data.size, 16).toLong())
            getIntegerv.invoke(pname.toInt(), out)
            for (i in data.indices) data[i] = out.getAtIndex(I, i.toLong())
        }
    }

    fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        viewport.invoke(x, y, width, height)
    }
    fun glScissor(x: Int, y: Int, width: Int, height: Int) {
        scissor.invoke(x, y, width, height)
    }
    fun glEnable(cap: UInt) {
        enable.invoke(cap.toInt())
    }
    fun glDisable(cap: UInt) {
        disable.invoke(cap.toInt())
    }
    fun glBlendFunc(sFactor: UInt, dFactor: UInt) {
        blendFunc.invoke(sFactor.toInt(), dFactor.toInt())
    }
    fun glClearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        clearColor.invoke(red, green, blue, alpha)
    }
    fun glClear(mask: UInt) {
        clear.invoke(mask.toInt())
    }
    fun glFinish() {
        // glFinish blocks until GL has completed every command issued so far. It is the only call
        // here that waits on the GPU by itself.
        finish.invoke()
    }

    fun glGenVertexArrays(n: Int, arrays: UIntArray) = gen(genVertexArrays, n, arrays)
    fun glDeleteVertexArrays(n: Int, arrays: UIntArray) = delete(deleteVertexArrays, n, arrays)
    fun glBindVertexArray(array: UInt) {
        bindVertexArray.invoke(array.toInt())
    }
    fun glEnableVertexAttribArray(index: Int) {
        enableVertexAttribArray.invoke(index)
    }

    /** [offset] is a byte offset into the buffer bound to GL_ARRAY_BUFFER. */
    fun glVertexAttribPointer(index: Int, size: Int, type: UInt, normalized: Boolean, stride: Int, offset: Int) {
        // GLboolean goes out as byte 1 or 0. The offset becomes a raw address segment because the
        // C parameter is a pointer that GL reads as an offset into the bound array buffer.
        vertexAttribPointer.invoke(index, size, type.toInt(), (if (normalized) 1 else 0).toByte(), stride, MemorySegment.ofAddress(offset.toLong()))
    }

    fun glVertexAttribIPointer(index: Int, size: Int, type: UInt, stride: Int, offset: Int) {
        // This integer variant has no normalized flag, so values reach the shader as integers
        // rather than being converted to floats.
        vertexAttribIPointer.invoke(index, size, type.toInt(), stride, MemorySegment.ofAddress(offset.toLong()))
    }
    fun glVertexAttribDivisor(index: Int, divisor: Int) {
        // Divisor 0 advances the attribute once per vertex. A divisor of N advances it once every
        // N instances of glDrawElementsInstanced.
        vertexAttribDivisor.invoke(index, divisor)
    }
    fun glDrawArrays(mode: UInt, first: Int, count: Int) {
        drawArrays.invoke(mode.toInt(), first, count)
    }

    /** [offset] is a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER. */
    fun glDrawElementsInstanced(mode: UInt, count: Int, type: UInt, offset: Int, instanceCount: Int) {
        drawElementsInstanced.invoke(mode.toInt(), count, type.toInt(), MemorySegment.ofAddress(offset.toLong()), instanceCount)
    }

    /**
     * Creation returns 0 when GL cannot make a shader, so callers should test for 0 before
     * compiling.
     */
    fun glCreateShader(type: UInt): UInt = (createShader.invoke(type.toInt()) as Int).toUInt()

    fun glShaderSource(shader: UInt, source: String) {
        // allocateFrom writes the text as a NUL-terminated UTF-8 string. The C function takes an
        // array of string pointers, so a one-element pointer array is built around it and a count
        // of 1 is passed.
        Arena.ofConfined().use { arena ->
            val text = arena.allocateFrom(source)
            val strings = arena.allocate(P)
            strings.set(P, 0, text)
            // A NULL length array means the string is NUL-terminated.
            shaderSource.invoke(shader.toInt(), 1, strings, MemorySegment.NULL)
        }
    }
    fun glCompileShader(shader: UInt) {
        compileShader.invoke(shader.toInt())
    }
    /**
     * The result is read through a one-int native buffer that is freed on return. One pname gives
     * one int, such as a compile status or a log length.
     */
    fun glGetShaderiv(shader: UInt, pname: UInt): Int = Arena.ofConfined().use { arena ->
        val out = arena.allocate(I)
        getShaderiv.invoke(shader.toInt(), pname.toInt(), out)
        out.get(I, 0)
    }
    fun glGetShaderInfoLog(shader: UInt): String = Arena.ofConfined().use { arena ->
        val size = glGetShaderiv(shader, GL_INFO_LOG_LENGTH).coerceAtLeast(1)
        val out = arena.allocate(size.toLong())
        // The length out-parameter is NULL because the text is read up to its terminator instead.
        getShaderInfoLog.invoke(shader.toInt(), size, MemorySegment.NULL, out)
        out.getString(0)
    }
    fun glDeleteShader(shader: UInt) {
        deleteShader.invoke(shader.toInt())
    }
    /**
     * As with shaders, 0 means GL could not create a program.
     */
    fun glCreateProgram(): UInt = (createProgram.invoke() as Int).toUInt()
    fun glAttachShader(program: UInt, shader: UInt) {
        attachShader.invoke(program.toInt(), shader.toInt())
    }
    fun glLinkProgram(program: UInt) {
        linkProgram.invoke(program.toInt())
    }
    fun glGetProgramiv(program: UInt, pname: UInt): Int = Arena.ofConfined().use { arena ->
        val out = arena.allocate(I)
        getProgramiv.invoke(program.toInt(), pname.toInt(), out)
        out.get(I, 0)
    }
    fun glGetProgramInfoLog(program: UInt): String = Arena.ofConfined().use { arena ->
        val size = glGetProgramiv(program, GL_INFO_LOG_LENGTH).coerceAtLeast(1)
        val out = arena.allocate(size.toLong())
        getProgramInfoLog.invoke(program.toInt(), size, MemorySegment.NULL, out)
        out.getString(0)
    }
    fun glUseProgram(program: UInt) {
        useProgram.invoke(program.toInt())
    }
    fun glDeleteProgram(program: UInt) {
        deleteProgram.invoke(program.toInt())
    }
    fun glGetActiveUniformBlockName(program: UInt, blockIndex: Int): String = Arena.ofConfined().use { arena ->
        val size = glGetProgramiv(program, GL_ACTIVE_UNIFORM_BLOCK_MAX_NAME_LENGTH).coerceAtLeast(1)
        val out = arena.allocate(size.toLong())
        getActiveUniformBlockName.invoke(program.toInt(), blockIndex, size, MemorySegment.NULL, out)
        out.getString(0)
    }
    fun glUniformBlockBinding(program: UInt, blockIndex: Int, binding: Int) {
        // This connects a program's uniform block to an indexed binding point. glBindBufferBase or
        // glBindBufferRange with GL_UNIFORM_BUFFER then attaches a buffer to that point.
        uniformBlockBinding.invoke(program.toInt(), blockIndex, binding)
    }

    /** Longest active uniform block name of a program, terminator included. */
    const val GL_ACTIVE_UNIFORM_BLOCK_MAX_NAME_LENGTH = 0x8A35u
}
