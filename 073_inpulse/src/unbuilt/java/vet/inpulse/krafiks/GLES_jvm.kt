/*
 * Implements the JVM side of a multiplatform GL wrapper using LWJGL's OpenGL ES bindings, and
 * nearly every function forwards to a static GLES20, GLES30 or GLES31 call. Functions that take
 * Kotlin arrays with offsets copy their data through freshly allocated direct NIO buffers in
 * native byte order, because LWJGL passes native memory to the driver. The capability probes at
 * the top check whether optional entry points have nonzero function addresses, so callers can test
 * them before using the GLES30/GLES31 functions further down. Each call relies on a GLES context
 * being current on the calling thread with its LWJGL capabilities created.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.lwjgl.opengl.GL
import org.lwjgl.opengles.GLES
import org.lwjgl.opengles.GLES20
import org.lwjgl.opengles.GLES30
import org.lwjgl.opengles.GLES31

/**
 * LWJGL stores a zero address for an entry point the driver did not provide, so a nonzero value
 * means glCopyBufferSubData below can be called.
 */
actual fun supportCopySubData() : Boolean = GLES.getCapabilities().glCopyBufferSubData != 0L

actual fun supportMultisampleFb() : Boolean {
    val cap = GLES.getCapabilities()
    // Both entry points must be present: glTexImage2DMultisample below needs the texture one, and
    // glRenderbufferStorageMultisample needs the renderbuffer one.
    return cap.glTexStorage2DMultisample != 0L && cap.glRenderbufferStorageMultisample != 0L
}

/**
 * When multisampling is unsupported this returns 1 without querying GL, so callers always get a
 * usable count; otherwise the driver's GL_MAX_SAMPLES is read.
 */
actual fun maxSamples() = if (!supportMultisampleFb()) 1 else GLES20.glGetInteger(GLES30.GL_MAX_SAMPLES)

actual fun isDebug(): Boolean {
   // The extension flag is read from the desktop GL capabilities, while the context-flag test
   // below goes through GLES; both must be true, and the pair is printed to stdout on every call.
   val capable = GL.getCapabilities().GL_ARB_debug_output
    // 0x821E = GL_CONTEXT_FLAGS, 0x2 = GL_CONTEXT_FLAG_DEBUG_BIT
    val enabled = (GLES20.glGetInteger(0x821E) and 0x2) != 0
    println("debug: capable=$capable enabled=$enabled")
    return capable && enabled
}

actual fun setDebugCallback(cb: (String) -> Unit) {
    // Returns early when the context is not a debug context, so neither flag below is enabled
    // there; synchronous output delivers each message during the GL call that caused it.
    if (!isDebug()) return
    glEnable(GL_DEBUG_OUTPUT)
    glEnable(GL_DEBUG_OUTPUT_SYNCHRONOUS)
}

actual fun enableFramebufferSRGB() {
    val cap = GL.getCapabilities()
    // Without the sRGB framebuffer extension the call silently does nothing, so writes stay
    // unconverted.
    if (!cap.GL_EXT_framebuffer_sRGB) return
    glEnable(GL_FRAMEBUFFER_SRGB)
}

actual fun glGetIntegerv(pname: Int, data: IntArray, offset: Int) {
    // A 4-byte native-order buffer receives the single int GL writes, and only that first value is
    // copied to data[offset].
    val buf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer().position(0)
    GLES20.glGetIntegerv(pname, buf)
    data[offset] = buf.get()
}
actual fun glGetString(name: Int) = GLES20.glGetString(name)
actual fun glGetStringi(name: Int, index: Int): String? = GLES30.glGetStringi(name, index)

actual fun glEnable(flags: Int) = GLES20.glEnable(flags)
actual fun glDisable(flags: Int) = GLES20.glDisable(flags)
actual fun glIsEnabled(cap: Int) = GLES20.glIsEnabled(cap)
actual fun glBlendFunc(sfactor: Int, dfactor: Int) = GLES20.glBlendFunc(sfactor, dfactor)
actual fun glCullFace(windingOrder: Int) = GLES20.glCullFace(windingOrder)
actual fun glFrontFace(frontFace: Int) = GLES20.glFrontFace(frontFace)
actual fun glScissor(x: Int, y: Int, width: Int, height: Int) = GLES20.glScissor(x, y, width, height)
actual fun glClear(flags: Int) = GLES20.glClear(flags)
actual fun glClearColor(r: Float, g: Float, b: Float, a: Float) = GLES20.glClearColor(r, g, b, a)

actual fun glShaderSource(shader: Int, source: String) = GLES20.glShaderSource(shader, source)
actual fun glCompileShader(shader: Int) = GLES20.glCompileShader(shader)
actual fun glGetShaderi(shader: Int, propertyName: Int): Int = GLES20.glGetShaderi(shader, propertyName)
actual fun glGetShaderInfoLog(shader: Int): String = GLES20.glGetShaderInfoLog(shader)
actual fun glCreateShader(shaderType: Int): Int = GLES20.glCreateShader(shaderType)
actual fun glDeleteShader(shader: Int) = GLES20.glDeleteShader(shader)

actual fun glCreateProgram() = GLES20.glCreateProgram()
actual fun glDeleteProgram(program: Int) = GLES20.glDeleteProgram(program)
actual fun glAttachShader(program: Int, shader: Int) = GLES20.glAttachShader(program, shader)
actual fun glDetachShader(program: Int, shader: Int) = GLES20.glDetachShader(program, shader)
actual fun glLinkProgram(program: Int) = GLES20.glLinkProgram(program)
actual fun glGetProgrami(program: Int, paramName: Int): Int = GLES20.glGetProgrami(program, paramName)
actual fun glGetProgramInfoLog(program: Int): String = GLES20.glGetProgramInfoLog(program)
actual fun glUseProgram(program: Int) = GLES20.glUseProgram(program)

actual fun glGetAttribLocation(program: Int, location: String) = GLES20.glGetAttribLocation(program, location)

actual fun glGenBuffers(buffers: Int, outBufferNames: IntArray, outBufferNamesOffset: Int) {
    // LWJGL sizes the request from the array length, so a temporary array of exactly `buffers`
    // names is filled and then copied over; for example buffers=2 and offset=3 fill
    // outBufferNames[3] and [4].
    val tempArray = IntArray(buffers)
    GLES20.glGenBuffers(tempArray)
    System.arraycopy(tempArray, 0, outBufferNames, outBufferNamesOffset, buffers)
}

actual fun glDeleteBuffers(buffers: IntArray, offset: Int, length: Int) {
    // Copies `length` names starting at `offset` into a 4-bytes-per-int direct buffer, then
    // rewinds it so GL reads all of them.
    val buf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(buffers, offset, length).position(0)
    GLES20.glDeleteBuffers(buf)
    GLES.getCapabilities().GL_AMD_compressed_3DC_texture
}
actual fun glBindBuffer(target: Int, buffer: Int) = GLES20.glBindBuffer(target, buffer)
actual fun glBufferData(
    bufferType: Int,
    data: FloatArray,
    offset: Int,
    length: Int,
    hint: Int
) {
    // put advances the position to the end, so position(0) is needed for LWJGL to see all `length`
    // floats as remaining; without it an empty buffer would be uploaded.
    val buf = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data, offset, length).position(0)
    GLES20.glBufferData(bufferType, buf, hint)
}
/**
 * Allocates sizeBytes of storage without supplying data, leaving it to later glBufferSubData or
 * copy calls to fill.
 */
actual fun glBufferData(bufferType: Int, sizeBytes: Long, hint: Int) = GLES20.glBufferData(bufferType, sizeBytes, hint)

actual fun glBufferData(bufferType: Int, data: ShortArray, offset: Int, length: Int, hint: Int) {
    // Same path as the float overload at 2 bytes per short; for example 6 indices become a 12-byte
    // buffer.
    val buf = ByteBuffer.allocateDirect(length * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(data, offset, length).position(0)
    GLES20.glBufferData(bufferType, buf, hint)
}

actual fun glBufferSubData(bufferType: Int, src: FloatArray, srcOffset: Int, length: Int, destOffset: Int) {
    val byteSize = length * 4
    val buf = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder()).asFloatBuffer().put(src, srcOffset, length).position(0)
    // destOffset counts floats and is turned into a byte offset; for example destOffset 10 starts
    // writing at byte 40.
    GLES20.glBufferSubData(bufferType, destOffset * 4L, buf)
}

actual fun glCopyBufferSubData(
    readTarget: Int,
    writeTarget: Int,
    readOffset: Long,
    writeOffset: Long,
    length: Long,
) = GLES30.glCopyBufferSubData(readTarget, writeTarget, readOffset, writeOffset, length)

actual fun glVertexAttribPointer(
    handle: Int,
    count: Int,
    type: Int,
    normalized: Boolean,
    stride: Int,
    offset: Int
) = GLES20.glVertexAttribPointer(handle, count, type, normalized, stride, offset.toLong())

actual fun glEnableVertexAttribArray(handle: Int) = GLES20.glEnableVertexAttribArray(handle)
actual fun glDisableVertexAttribArray(handle: Int) = GLES20.glDisableVertexAttribArray(handle)
/**
 * Divisor 0 advances the attribute per vertex; N advances it once every N instances.
 */
actual fun glVertexAttribDivisor(handle: Int, divisor: Int) = GLES30.glVertexAttribDivisor(handle, divisor)

/**
 * indices is a byte offset into the bound element array buffer, not a client array.
 */
actual fun glDrawElements(mode: Int, count: Int, type: Int, indices: Int) = GLES20.glDrawElements(mode, count, type, indices.toLong())
actual fun glDrawElementsInstanced(mode: Int, count: Int, type: Int, indices: Int, instances: Int) = GLES30.glDrawElementsInstanced(mode, count, type, indices.toLong(), instances)

actual fun glUniform1f(location: Int, value: Float) = GLES20.glUniform1f(location, value)
actual fun glUniform2f(location: Int, f0: Float, f1: Float) = GLES20.glUniform2f(location, f0, f1)
actual fun glGetUniformLocation(program: Int, name: String): Int = GLES20.glGetUniformLocation(program, name)
actual fun glUniform4f(location: Int, f0: Float, f1: Float, f2: Float, f3: Float) = GLES20.glUniform4f(location, f0, f1, f2, f3)
actual fun glUniform1i(location: Int, value: Int) = GLES20.glUniform1i(location, value)
actual fun glUniformMatrix4fv(
    location: Int,
    count: Int,
    transpose: Boolean,
    data: FloatArray,
    offset: Int
) {
    // One 4x4 matrix takes 16 floats; for example count 2 with offset 16 copies data[16..47] into
    // 128 bytes, and LWJGL derives the matrix count from the floats remaining.
    val buf = ByteBuffer.allocateDirect(count * 16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data, offset, count * 16).position(0)
    GLES20.glUniformMatrix4fv(location, transpose, buf)
}

actual fun glGetError(): Int = GLES20.glGetError()
actual fun glDrawArrays(mode: Int, offset: Int, count: Int) = GLES20.glDrawArrays(mode, offset, count)
actual fun glDrawArraysInstanced(mode: Int, offset: Int, count: Int, instances: Int) = GLES30.glDrawArraysInstanced(mode, offset, count, instances)

actual fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) = GLES20.glGetProgramiv(program, pname, params)

actual fun glGetActiveAttrib(
    program: Int,
    index: Int,
    bufsize: Int,
    length: IntArray,
    lengthOffset: Int,
    size: IntArray,
    sizeOffset: Int,
    type: IntArray,
    typeOffset: Int,
    name: ByteArray,
    nameOffset: Int
) {
    // Each single-int output gets its own native-order buffer, and nameBuf's bufsize bounds how
    // many name bytes GL may write.
    val lengthBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val sizeBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val typeBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val nameBuf = ByteBuffer.allocateDirect(bufsize)

    // LWJGL does not move buffer positions, so the relative get calls below read index 0 of each
    // buffer.
    GLES20.glGetActiveAttrib(program, index, lengthBuf, sizeBuf, typeBuf, nameBuf)

    length[lengthOffset] = lengthBuf.get()
    size[sizeOffset] = sizeBuf.get()
    type[typeOffset] = typeBuf.get()
    // All bufsize bytes are copied, so the attribute name ends at the length reported above; bytes
    // after it are not part of the name.
    nameBuf.get(name, nameOffset, bufsize)
}


actual fun glGetActiveUniform(
    program: Int,
    index: Int,
    bufsize: Int,
    length: IntArray,
    lengthOffset: Int,
    size: IntArray,
    sizeOffset: Int,
    type: IntArray,
    typeOffset: Int,
    name: ByteArray,
    nameOffset: Int
) {
    val lengthBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val sizeBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val typeBuf = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer()
    val nameBuf = ByteBuffer.allocateDirect(bufsize)

    // Same pattern as glGetActiveAttrib; for a uniform array the size output holds its element
    // count.
    GLES20.glGetActiveUniform(program, index, lengthBuf, sizeBuf, typeBuf, nameBuf)

    length[lengthOffset] = lengthBuf.get()
    size[sizeOffset] = sizeBuf.get()
    type[typeOffset] = typeBuf.get()
    nameBuf.get(name, nameOffset, bufsize)
}


actual fun glGenFramebuffers(buffers: IntArray) {
    // Every element of the array receives a new framebuffer name, so the array length sets how
    // many are generated.
    GLES20.glGenFramebuffers(buffers)
}

actual fun glBindFramebuffer(target: Int, framebuffer: Int) {
    GLES20.glBindFramebuffer(target, framebuffer)
}

actual fun glCheckFramebufferStatus(target: Int): Int = GLES20.glCheckFramebufferStatus(target)

actual fun glFramebufferTexture2D(
    target: Int,
    attachment: Int,
    textarget: Int,
    texture: Int,
    level: Int,
) {
    GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level)
}

actual fun glFramebufferRenderbuffer(
    target: Int,
    attachment: Int,
    renderbuffertarget: Int,
    renderbuffer: Int,
) {
    GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer)
}

actual fun glDeleteFramebuffers(framebuffer: Int) = GLES20.glDeleteFramebuffers(framebuffer)

actual fun glDeleteFramebuffers(framebuffers: IntArray) = GLES20.glDeleteFramebuffers(framebuffers)

actual fun glGenTextures(textures: IntArray) = GLES20.glGenTextures(textures)
actual fun glBindTexture(target: Int, texture: Int) = GLES20.glBindTexture(target, texture)


actual fun glTexImage2D(
    target: Int,
    level: Int,
    internalformat: Int,
    width: Int,
    height: Int,
    border: Int,
    format: Int,
    type: Int,
    pixels: ByteArray?
) {
    // A null pixels array stays null, which makes GL allocate the texture without uploading;
    // otherwise the bytes go through a rewound direct buffer.
    val p = pixels?.let { ByteBuffer.allocateDirect(it.size).order(ByteOrder.nativeOrder()).put(it).position(0) }
    GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, p)
}

actual fun glTexImage2DMultisample(
    target: Int,
    samples: Int,
    internalformat: Int,
    width: Int,
    height: Int,
    fixedSampleLocations: Boolean
) {
    // Maps onto the GLES31 immutable-storage call, whose size and format cannot be changed
    // afterwards; check supportMultisampleFb before calling.
    GLES31.glTexStorage2DMultisample(target, samples, internalformat, width, height, fixedSampleLocations)
}

actual fun glTexParameteri(target: Int, pname: Int, param: Int) = GLES20.glTexParameteri(target, pname, param)

actual fun glDeleteTextures(texture: Int) = GLES20.glDeleteTextures(texture)

actual fun glDeleteTextures(textures: IntArray) = GLES20.glDeleteTextures(textures)

actual fun glGenRenderbuffers(renderbuffers: IntArray) = GLES20.glGenRenderbuffers(renderbuffers)

actual fun glBindRenderbuffer(target: Int, renderbuffer: Int) = GLES20.glBindRenderbuffer(target, renderbuffer)
actual fun glRenderbufferStorage(
    target: Int,
    internalformat: Int,
    width: Int,
    height: Int,
) = GLES20.glRenderbufferStorage(target, internalformat, width, height)

actual fun glRenderbufferStorageMultisample(
    target: Int,
    samples: Int,
    internalformat: Int,
    width: Int,
    height: Int
) = GLES30.glRenderbufferStorageMultisample(target, samples, internalformat, width, height)

actual fun glDeleteRenderbuffers(renderbuffer: Int) = GLES20.glDeleteRenderbuffers(renderbuffer)

actual fun glDeleteRenderbuffers(renderbuffers: IntArray) = GLES20.glDeleteRenderbuffers(renderbuffers)

actual fun glReadPixels(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    format: Int,
    type: Int,
    pixels: ByteArray, offset: Int, length: Int
) {
    // length must cover the whole rectangle; for example a 4x2 RGBA unsigned-byte read needs 32
    // bytes.
    val p = ByteBuffer.allocateDirect(length)
    GLES20.glReadPixels( x, y, width, height, format, type, p)
    // Bulk get copies from position 0, since the read left the position unchanged.
    p[pixels, offset, length] // copy into pixels
}

actual fun glReadPixels(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    format: Int,
    type: Int,
    pixels: ByteBuffer
) = GLES20.glReadPixels(x, y, width, height, format, type, pixels)

actual fun glBlitFramebuffer(
    srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int,
    dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int,
    mask: Int, filter: Int
) = GLES30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter)
