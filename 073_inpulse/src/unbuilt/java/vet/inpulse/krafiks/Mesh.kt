/*
 * Manages the OpenGL buffers for one drawable: one vertex buffer per layout, plus an optional
 * buffer of unsigned-short indices. The Builder generates the buffer names. Callers then fill them
 * with bufferData, indexData or bufferSubData, which track how many floats each buffer holds. bind
 * points each shader attribute found in a layout at its buffer, and render or renderInstanced
 * draws with the stored primitive type. Calls run in this order: build, fill, bind, render,
 * unbind, and finally release, which deletes the buffers.
 */
package vet.inpulse.krafiks

@ExperimentalUnsignedTypes
@ExperimentalStdlibApi
class Mesh private constructor(
    private val primitiveType: Int,
    private val buffers: IntArray,
    private val layouts: Array<VertexBufferLayout>,
    private val indexBuffer: Int
) {
    /**
     * Offset and length count shorts, not bytes. Storing length in indexBufferSize makes
     * numVertices count indices rather than vertices.
     */
    fun indexData(data: ShortArray, offset: Int = 0, length: Int = data.size, hint: Int = GL_STATIC_DRAW): Mesh {
        if (indexBuffer == 0) throw IllegalArgumentException("Trying to put data into indexBuffer but mesh was created without one")
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, data, offset, length, hint)
        indexBufferSize = length
        return this
    }

    /**
     * Float counts per vertex buffer, written by bufferData, by a first sub-data upload and by the
     * growth path of bufferSubData.
     */
    val vertexBufferSizes = IntArray(buffers.size)
    // Floats allocated per buffer; a growing sub-data write allocates more than it fills.
    private val vertexBufferCapacities = IntArray(buffers.size)
    var indexBufferSize = 0

    /**
     * Replaces the whole buffer's storage, so size and capacity both become length, and later
     * sub-data writes are measured against it.
     */
    fun bufferData(bufferIndex: Int, data: FloatArray, offset: Int = 0, length: Int = data.size, hint: Int = GL_STATIC_DRAW): Mesh {
        glBindBuffer(GL_ARRAY_BUFFER, buffers[bufferIndex])
        glBufferData(GL_ARRAY_BUFFER, data, offset, length, hint)
        vertexBufferSizes[bufferIndex] = length
        vertexBufferCapacities[bufferIndex] = length
        return this
    }

    /**
     * Writes floats at destOffset. A buffer with no storage gets allocated first, and a buffer too
     * small for destOffset + length gets grown. The final write then runs on every path.
     */
    fun bufferSubData(index: Int, src: FloatArray, srcOffset: Int = 0, length: Int = src.size, destOffset: Int = 0) {
        val currentSize = vertexBufferCapacities[index]

        // The buffer has no storage yet, so allocate it directly with the given data
        if (currentSize <= 0) {
            glBindBuffer(GL_ARRAY_BUFFER, buffers[index])
            glBufferData(GL_ARRAY_BUFFER, src, srcOffset, length, GL_DYNAMIC_DRAW)
            vertexBufferSizes[index] = length
            vertexBufferCapacities[index] = length
        } else {
            // Growth is needed only when the write's end passes the allocated capacity.
            if (currentSize < destOffset + length) {
                if (!supportCopySubData()) {
                    TODO("we don't support reallocating buffer yet")
                } else {
                    // Capacity doubles unless the write needs more. With capacity 100, writing 30
                    // floats at offset 90 needs 120 and gets 200. Writing 300 at offset 0 gets
                    // 300.
                    val newSize = (currentSize * 2).coerceAtLeast(destOffset + length)
                    val newBuffer = generateBuffers(1).first()
                    glBindBuffer(GL_ARRAY_BUFFER, newBuffer)
                    glBufferData(GL_ARRAY_BUFFER, newSize.toLong() * Float.SIZE_BYTES, GL_DYNAMIC_DRAW)
                    glBindBuffer(GL_COPY_WRITE_BUFFER, newBuffer)
                    glBindBuffer(GL_COPY_READ_BUFFER, buffers[index])
                    // Copies the old capacity, 100 floats or 400 bytes, into the new buffer before
                    // the old name is deleted.
                    glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0, 0, (currentSize.toLong() * Float.SIZE_BYTES))
                    glBindBuffer(GL_COPY_WRITE_BUFFER, 0)
                    glBindBuffer(GL_COPY_READ_BUFFER, 0)
                    glDeleteBuffers(buffers, offset = index, n = 1)
                    // Swapping the name into buffers makes bind, render and release use the new
                    // buffer from here on.
                    buffers[index] = newBuffer
                    vertexBufferCapacities[index] = newSize
                    vertexBufferSizes[index] = destOffset + length
                }
            }
        }

        glBindBuffer(GL_ARRAY_BUFFER, buffers[index])
        glConsumeErrors { println("glBindBuffer: $it") }
        glBufferSubData(GL_ARRAY_BUFFER, src, srcOffset, length, destOffset)
        glConsumeErrors { println("glBufferSubData: $it") }

        glBindBuffer(GL_ARRAY_BUFFER, 0)
    }

    fun bindBuffer(index: Int) {
        glBindBuffer(GL_ARRAY_BUFFER, buffers[index])
    }

    /**
     * For each buffer, enables and points every attribute the layout lists that the shader also
     * has. Attributes the shader lacks are skipped.
     */
    fun bind(shader: Shader) {
        for (i in buffers.indices) {
            val buffer = buffers[i]
            val layout = layouts[i]

            glBindBuffer(GL_ARRAY_BUFFER, buffer)
            glConsumeErrors { println("glBindBuffer GL_ARRAY_BUFFER $it") }
            var offset = 0
            layout.usages.forEach { usage ->
                shader.attributes[usage]?.let { loc ->
                    glEnableVertexAttribArray(loc)
                    glConsumeErrors { println("glEnableVertexAttribArray $it") }
                    glVertexAttribPointer(loc, usage.storage.count, usage.storage.type, false, layout.stride, offset)
                    glConsumeErrors { println("glVertexAttribPointer $it") }
                }
                // The offset advances even for attributes the shader lacks, so the later
                // attributes keep their byte positions within the stride.
                offset += usage.storage.size
            }
        }
        // Binding the element buffer here is what lets render use glDrawElements.
        if (indexBuffer != 0) {
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
            glConsumeErrors { println("glBindBuffer GL_ELEMENT_ARRAY_BUFFER $it") }
        }
    }

    /**
     * With indices this counts index entries; without them it divides the byte size of buffer 0
     * by the stride, which is in bytes.
     */
    fun numVertices(): Int = if (indexBufferSize > 0) {
        indexBufferSize
    } else {
        val layout = layouts[0]
        val size = vertexBufferSizes[0]
        // For example, 24 floats with a 24-byte stride gives 24 * 4 / 24 = 4 vertices.
        size * Float.SIZE_BYTES / layout.stride
    }

    /**
     * With indices, offset is a byte offset into the index buffer. Without them, offset is the
     * first vertex.
     */
    fun render(offset: Int = 0, count: Int = numVertices()) {
        if (indexBuffer > 0) {
            glDrawElements(primitiveType, count, GL_UNSIGNED_SHORT, offset)
        } else {
            glDrawArrays(primitiveType, offset, count)
        }
    }

    fun renderInstanced(offset: Int = 0, count: Int = numVertices(), instances: Int) {
        if (indexBuffer > 0) {
            glDrawElementsInstanced(primitiveType, count, GL_UNSIGNED_SHORT, offset, instances)
        } else {
            glDrawArraysInstanced(primitiveType, offset, count, instances)
        }
    }

    /**
     * Clears both buffer bindings. It leaves vertex attribute arrays enabled.
     */
    fun unbind() {
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Deletes every vertex buffer, and the index buffer when one was generated.
     */
    fun release() {
        glDeleteBuffers(buffers, 0, buffers.size)
        if (indexBuffer > 0) {
            glDeleteBuffers(intArrayOf(indexBuffer), 0, 1)
        }
    }

    /**
     * Collects layouts, the index choice and the primitive type. build rejects a missing layout or
     * primitive before any GL call.
     */
    class Builder {
        private var layouts = emptyArray<VertexBufferLayout>()
        private var useIndexBuffer = false

        private var primitive: Int? = null

        fun layout(vararg buffers: VertexBufferLayout) = apply {
            this.layouts = arrayOf(*buffers)
        }

        fun withIndices() = apply {
            useIndexBuffer = true
        }

        fun primitive(primitive: Int) = apply {
            this.primitive = primitive
        }

        fun build(): Mesh {
            if (layouts.isEmpty()) throw IllegalArgumentException("Trying to create a mesh without vertex buffer array layouts")

            if (primitive == null) throw IllegalArgumentException("Trying to create a mesh without setting OpenGL primitive type. GL_TRIANGLE, ...")

            val vertexBuffers = IntArray(layouts.size)
            glGenBuffers(layouts.size, vertexBuffers, 0)
            // Any zero name counts as failure: pending GL errors are logged and an exception is
            // thrown.
            if (!vertexBuffers.all { it != 0 }) {
                glConsumeErrors { println("glGenBuffers $it") }
                error("Error creating buffers")
            }

            // No index buffer is represented by 0, which indexData, bind, render and release all
            // test for.
            val indexBuffer = if (!useIndexBuffer) 0 else IntArray(1).also { glGenBuffers(it.size, it, 0) }[0]

            return Mesh(primitive!!, vertexBuffers, layouts, indexBuffer)
        }
    }

    companion object {
        /**
         * Generates size buffer names with the same zero check as build. The growth path of
         * bufferSubData uses it.
         */
        fun generateBuffers(size: Int): IntArray {
            val vertexBuffers = IntArray(size)
            glGenBuffers(size, vertexBuffers, 0)
            if (!vertexBuffers.all { it != 0 }) {
                glConsumeErrors { println("glGenBuffers $it") }
                error("Error creating buffers")
            }
            return vertexBuffers
        }
    }
}
