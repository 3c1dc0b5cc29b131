/*
 * Batches chart drawing calls into CPU-side byte buffers and a list of render commands, then
 * replays them as OpenGL ES 3.0 instanced and strip draws. initialize must run first, with a
 * current GL context, to create the shared unit-quad and index buffers and one program and vertex
 * array per primitive kind. Each draw method appends a uniform block to uniformBuffer, appends its
 * instance or vertex data to lineDataBuffer, filledBuffer or incLineDataBuffer, and adds a command
 * holding the byte offsets and lengths of both. Once per frame, uploadBuffers copies every staging
 * buffer into its GL buffer. flush then runs the commands in the order they were recorded and
 * clears all staged data for the next frame.
 */
package vet.inpulse.krafiks.angle

import kotlinx.io.Buffer
import kotlinx.io.writeFloatLe
import kotlinx.io.writeUInt
import kotlinx.io.writeUIntLe
import vet.inpulse.krafiks.LineOptions
import vet.inpulse.krafiks.Mat4x4
import vet.inpulse.krafiks.Rect
import vet.inpulse.krafiks.Renderer
import vet.inpulse.krafiks.glutils.ByteBufferPool
import vet.inpulse.krafiks.glutils.FilledCommand
import vet.inpulse.krafiks.glutils.GridCommand
import vet.inpulse.krafiks.glutils.LineCommand
import vet.inpulse.krafiks.glutils.LineIncrCommand
import vet.inpulse.krafiks.glutils.QuadCommand
import vet.inpulse.krafiks.glutils.RenderCommand
import vet.inpulse.krafiks.glutils.ScissorCommand
import vet.inpulse.krafiks.glutils.align
import vet.inpulse.krafiks.glutils.writeFloatLeArray
import vet.inpulse.krafiks.shaders.GlslShaders

class AngleRenderer : Renderer, AutoCloseable {
    companion object {
        /**
         * Bytes per instance of a disjoint line segment: two points of POINT_SIZE bytes each, the
         * second starting at byte 12.
         */
        private const val LINE_INSTANCE_STRIDE = 24
        /**
         * One float, the y value, per point of a joined single-color incremental line.
         */
        private const val LINE_INCR_INSTANCE_STRIDE = 4
        /**
         * Bytes per rectangle: x, y, width, height, color and radius at 4 bytes each, matching the
         * writes in drawRects.
         */
        private const val QUAD_INSTANCE_STRIDE = 24
        /**
         * Bytes per line point: an x float, a y float and a 32-bit color.
         */
        const val POINT_SIZE = 12
    }

    /**
     * Handed to the GL buffers created in initialize and released in close, after those buffers
     * are closed.
     */
    private val pool = ByteBufferPool()

    /**
     * These lateinit fields are set only by initialize, so calling uploadBuffers, calling flush
     * with recorded commands, or calling close before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var linePipeline: GlPipeline
    private lateinit var lineIncrPipeline: GlPipeline
    private lateinit var quadPipeline: GlPipeline
    private lateinit var filledPipeline: GlPipeline
    private lateinit var gridPipeline: GlPipeline

    /**
     * GL copies of the staging buffers below; instanceGlBuffer receives lineDataBuffer, which
     * holds both line and rectangle instances, and incLineGlBuffer receives incLineDataBuffer.
     */
    private lateinit var constantsGlBuffer: GlBuffer
    private lateinit var uniformGlBuffer: GlBuffer
    private lateinit var instanceGlBuffer: GlBuffer
    private lateinit var filledVertexGlBuffer: GlBuffer
    private lateinit var quadVertexBuffer: GlBuffer
    private lateinit var incLineGlBuffer: GlBuffer

    /**
     * CPU staging buffers: each draw call appends to them and records its start offset, and flush
     * empties them.
     */
    private val constants = Buffer()
    private val uniformBuffer = Buffer()
    private val lineDataBuffer = Buffer()
    private val filledBuffer = Buffer()
    /**
     * Holds only the y values of joined single-color incremental lines; its staging buffer is
     * flipped in uploadBuffers before upload.
     */
    private val incLineDataBuffer = ByteBufferPool(512 * 1024)

    /**
     * flush replays these in insertion order, so a scissor change applies only to draws recorded
     * after it.
     */
    private val renderCmds = mutableListOf<RenderCommand>()

    /**
     * Uniform block offsets must be multiples of this GL limit; 256 is used until initialize reads
     * the real value.
     */
    private var uniformBufferOffsetAlignment = 256

    /**
     * Byte size of the constants block, set by uploadBuffers and passed by flush to each render
     * method.
     */
    var constantsSize = 0

    fun initialize() {
        val alignment = IntArray(1)
        GLES30.glGetIntegerv(GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT, alignment)
        uniformBufferOffsetAlignment = alignment[0]

        // Unit square corners (0,0), (0,1), (1,1), (1,0) serve as attribute 0 for the line and
        // rectangle pipelines; the index list 0,1,2 and 2,3,0 splits the square into two
        // triangles.
        quadVertexBuffer = GlBuffer(GL_ARRAY_BUFFER, pool)
        quadVertexBuffer.bind()
        quadVertexBuffer.upload(
            floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f),
            GL_STATIC_DRAW
        )
        quadVertexBuffer.unbind()

        val sharedIndexBuffer = GlBuffer(GL_ELEMENT_ARRAY_BUFFER, pool)
        sharedIndexBuffer.bind()
        sharedIndexBuffer.upload(
            intArrayOf(0, 1, 2, 2, 3, 0),
            GL_STATIC_DRAW
        )
        sharedIndexBuffer.unbind()

        instanceGlBuffer = GlBuffer(GL_ARRAY_BUFFER, pool)

        // Attribute pointers capture the array buffer bound when they are set, so the quad buffer
        // is bound before attribute 0 and the instance buffer before the per-instance ones;
        // binding the index buffer while the VAO is bound stores it in the VAO.
        linePipeline = run {
            val program = createProgram(
                GlslShaders.load("line_vert"),
                GlslShaders.load("line_frag")
            )
            val vao = VertexArrayObject()
            vao.bind()
            quadVertexBuffer.bind()
            vao.attribute(0, 2)
            instanceGlBuffer.bind()
            // Attributes 1 and 2 are the first point's xy and color; attributes 3 and 4 are the
            // second point's, at bytes 12 and 20. renderLines re-points them at each command's
            // offset and stride.
            vao.attribute(1, 2, stride = LINE_INSTANCE_STRIDE, divisor = 1)
            vao.intAttribute(2, 1, GL_UNSIGNED_INT, LINE_INSTANCE_STRIDE, offset = 8, divisor = 1)
            vao.attribute(3, 2, stride = LINE_INSTANCE_STRIDE, offset = 12, divisor = 1)
            vao.intAttribute(4, 1, GL_UNSIGNED_INT, LINE_INSTANCE_STRIDE, offset = 20, divisor = 1)
            sharedIndexBuffer.bind()
            vao.unbind()
            GlPipeline(program, vao, drawMode = GL_TRIANGLES, indexCount = 6)
        }

        incLineGlBuffer = GlBuffer(GL_ARRAY_BUFFER)

        lineIncrPipeline = run {
            val program = createProgram(
                GlslShaders.load("line_incr_vert"),
                GlslShaders.load("line_incr_frag")
            )
            val vao = VertexArrayObject()
            vao.bind()
            quadVertexBuffer.bind()
            vao.attribute(0, 2)
            // With a 4-byte stride, attribute 1 reads y[i] and attribute 2, offset by 4 bytes,
            // reads y[i+1], so one instance spans two consecutive samples.
            incLineGlBuffer.bind()
            vao.attribute(1, 1, stride = LINE_INCR_INSTANCE_STRIDE, divisor = 1)
            vao.attribute(2, 1, stride = LINE_INCR_INSTANCE_STRIDE, offset = 4, divisor = 1)
            sharedIndexBuffer.bind()
            vao.unbind()
            GlPipeline(program, vao, drawMode = GL_TRIANGLES, indexCount = 6)
        }

        quadPipeline = run {
            val program = createProgram(
                GlslShaders.load("quad_vert"),
                GlslShaders.load("quad_frag")
            )
            val vao = VertexArrayObject()
            vao.bind()
            quadVertexBuffer.bind()
            vao.attribute(0, 2)
            instanceGlBuffer.bind()
            // Follows the 24-byte rectangle layout: xy at byte 0, width and height at 8, color at
            // 16, radius at 20.
            vao.attribute(1, 2, stride = QUAD_INSTANCE_STRIDE, divisor = 1)
            vao.attribute(2, 2, stride = QUAD_INSTANCE_STRIDE, offset = 8, divisor = 1)
            vao.intAttribute(3, 1, GL_UNSIGNED_INT, QUAD_INSTANCE_STRIDE, offset = 16, divisor = 1)
            vao.attribute(4, 1, stride = QUAD_INSTANCE_STRIDE, offset = 20, divisor = 1)
            sharedIndexBuffer.bind()
            vao.unbind()
            GlPipeline(program, vao, drawMode = GL_TRIANGLES, indexCount = 6)
        }

        filledVertexGlBuffer = GlBuffer(GL_ARRAY_BUFFER, pool)

        filledPipeline = run {
            val program = createProgram(
                GlslShaders.load("filled_vert"),
                GlslShaders.load("filled_frag")
            )
            val vao = VertexArrayObject()
            vao.bind()
            filledVertexGlBuffer.bind()
            // One float per vertex; drawFilled writes a sample value and a zero in turn.
            vao.attribute(0, 1)
            vao.unbind()
            GlPipeline(program, vao, drawMode = GL_TRIANGLE_STRIP)
        }

        gridPipeline = run {
            val program = createProgram(
                GlslShaders.load("grid_vert"),
                GlslShaders.load("grid_frag")
            )
            // No attributes or buffers are attached, so the grid's four strip vertices read no
            // data from any buffer.
            val vao = VertexArrayObject()
            vao.bind()
            vao.unbind()
            GlPipeline(program, vao, drawMode = GL_TRIANGLE_STRIP)
        }

        // During rendering, bindUniformBuffer binds each command's own byte range of these
        // buffers.
        constantsGlBuffer = GlBuffer(GL_UNIFORM_BUFFER, pool)
        uniformGlBuffer = GlBuffer(GL_UNIFORM_BUFFER, pool)
    }

    override fun drawLines(
        ys: FloatArray,
        yOffset: Int,
        length: Int,
        xs: FloatArray,
        xOffset: Int,
        colors: UIntArray,
        colorOffset: Int,
        options: LineOptions,
        mat: Mat4x4
    ) {
        // A line needs at least two points; shorter input records nothing.
        if (length < 2) return

        val joined = options.joined
        val onlyY = options.onlyYaxis
        val perColor = options.colorPerPoint
        // Joined lines draw one segment per consecutive pair and unjoined lines one per disjoint
        // pair. Five points give 4 instances when joined and 2 when unjoined, and the fifth point
        // is ignored in the unjoined case.
        val instances = if (joined) length - 1 else length / 2

        val (uniformOffset, uniformLength) = writeLineUniforms(mat, options)

        val dataOffset = lineDataBuffer.size.toInt()
        for (i in 0 until length) {
            // With onlyYaxis, x is the sample index shifted by xOffset and xs is never read; an
            // xOffset of 10 gives x values 10, 11, 12 and so on.
            lineDataBuffer.writeFloatLe(if (onlyY) (i + xOffset).toFloat() else xs[xOffset + i])
            lineDataBuffer.writeFloatLe(ys[yOffset + i])
            // Without per-point colors a 0 is written so each point keeps POINT_SIZE bytes; the
            // shared color comes from the uniform block.
            lineDataBuffer.writeUInt(if (perColor) colors[colorOffset + i] else 0u)
        }
        val dataLength = lineDataBuffer.size.toInt() - dataOffset
        // Joined segments share points: a 12-byte stride makes instance i read points i and i+1,
        // while a 24-byte stride makes it read points 2i and 2i+1.
        val pointStride = if (joined) POINT_SIZE else LINE_INSTANCE_STRIDE

        renderCmds.add(
            LineCommand(
                uniformOffset,
                uniformLength,
                dataOffset,
                dataLength,
                instances,
                pointStride
            )
        )
    }

    override fun drawLinesIncrementalX(
        ys: FloatArray,
        offset: Int,
        length: Int,
        firstX: Float,
        colors: UIntArray,
        colorOffset: Int,
        options: LineOptions,
        mat: Mat4x4
    ) {
        if (length < 2) return

        val joined = options.joined
        val perColor = options.colorPerPoint
        val instances = if (joined) length - 1 else length / 2

        val (uniformOffset, uniformLength) = writeLineIncrUniforms(mat, options, firstX)

        // Per-point colors and disjoint segments need full 12-byte points, so this path writes
        // them as drawLines does, with x set to firstX plus the sample index, and draws with the
        // regular line pipeline.
        if (perColor || !joined) {
            val dataOffset = lineDataBuffer.size.toInt()
            for (i in 0 until length) {
                lineDataBuffer.writeFloatLe(firstX + i)
                lineDataBuffer.writeFloatLe(ys[offset + i])
                lineDataBuffer.writeUInt(if (perColor) colors[colorOffset + i] else 0u)
            }
            val dataLength = lineDataBuffer.size.toInt() - dataOffset
            val pointStride = if (joined) POINT_SIZE else LINE_INSTANCE_STRIDE
            renderCmds.add(
                LineCommand(
                    uniformOffset,
                    uniformLength,
                    dataOffset,
                    dataLength,
                    instances,
                    pointStride
                )
            )
            return
        }

        // Joined single-color lines only need the y values; x is derived from firstX in the shader.
        val dataSize = length * LINE_INCR_INSTANCE_STRIDE
        val slice = incLineDataBuffer.growWithCopy(dataSize)
        val dataOffset = slice.position()
        // The float view starts at the slice's position but does not move it, so the position is
        // advanced by hand; the next call then appends after this data. For example, 100 samples
        // take 400 bytes.
        slice.asFloatBuffer().put(ys, offset, length)
        slice.position(slice.position() + dataSize)
        val dataLength = dataSize

        renderCmds.add(
            LineIncrCommand(uniformOffset, uniformLength, dataOffset, dataLength, instances)
        )
    }

    /**
     * Appends one line uniform block at an aligned offset and returns the block's offset and
     * length, which the command later uses as the bound range.
     */
    private fun writeLineUniforms(mat: Mat4x4, options: LineOptions): Pair<Int, Int> {
        // Rounding up to the alignment lets the block be bound as a range at this offset; with an
        // alignment of 256 and 300 bytes already staged, the block starts at 512.
        uniformBuffer.align(uniformBufferOffsetAlignment)
        val offset = uniformBuffer.size.toInt()

        uniformBuffer.writeFloatLeArray(mat.data)
        uniformBuffer.writeFloatLe(options.thickness)
        uniformBuffer.writeUInt(options.color)
        var lineFlags = 0u
        // Flag bit 2 marks per-point colors and bit 4 turns caps off.
        if (options.colorPerPoint) lineFlags = lineFlags or 2u
        if (!options.cap) lineFlags = lineFlags or 4u
        uniformBuffer.writeUIntLe(lineFlags)
        // Pads the block length to a multiple of 16 bytes.
        uniformBuffer.align(16)

        return offset to (uniformBuffer.size.toInt() - offset)
    }

    /**
     * Writes the same block as writeLineUniforms, with firstX added after the flags.
     */
    private fun writeLineIncrUniforms(
        mat: Mat4x4,
        options: LineOptions,
        firstX: Float
    ): Pair<Int, Int> {
        uniformBuffer.align(uniformBufferOffsetAlignment)
        val offset = uniformBuffer.size.toInt()

        uniformBuffer.writeFloatLeArray(mat.data)
        uniformBuffer.writeFloatLe(options.thickness)
        uniformBuffer.writeUInt(options.color)
        var lineFlags = 0u
        if (options.colorPerPoint) lineFlags = lineFlags or 2u
        if (!options.cap) lineFlags = lineFlags or 4u
        uniformBuffer.writeUIntLe(lineFlags)
        uniformBuffer.writeFloatLe(firstX)
        uniformBuffer.align(16)

        return offset to (uniformBuffer.size.toInt() - offset)
    }

    /**
     * Rectangles share lineDataBuffer, and so instanceGlBuffer, with line instances; the recorded
     * data offset keeps the two kinds of data apart.
     */
    override fun drawRects(rects: List<Rect>, mat: Mat4x4) {
        if (rects.isEmpty()) return

        uniformBuffer.align(uniformBufferOffsetAlignment)
        val dataOffset = lineDataBuffer.size.toInt()
        val uniformOffset = uniformBuffer.size.toInt()

        // The rectangle uniform block holds only the matrix.
        uniformBuffer.writeFloatLeArray(mat.data)
        uniformBuffer.align(16)

        for (r in rects) {
            lineDataBuffer.writeFloatLe(r.x)
            lineDataBuffer.writeFloatLe(r.y)
            lineDataBuffer.writeFloatLe(r.width)
            lineDataBuffer.writeFloatLe(r.height)
            lineDataBuffer.writeUInt(r.color)
            lineDataBuffer.writeFloatLe(r.radius)
        }

        val uniformLength = uniformBuffer.size.toInt() - uniformOffset
        // Each rectangle adds QUAD_INSTANCE_STRIDE bytes, so three rectangles give 72 bytes and 3
        // instances.
        val dataLength = lineDataBuffer.size.toInt() - dataOffset

        renderCmds.add(
            QuadCommand(uniformOffset, uniformLength, dataOffset, dataLength, rects.size)
        )
    }

    override fun drawFilled(
        ys: FloatArray,
        offset: Int,
        length: Int,
        firstX: Float,
        colorMin: UInt,
        colorMax: UInt,
        valueMin: Float,
        valueMax: Float,
        mat: Mat4x4
    ) {
        if (length < 2) return

        uniformBuffer.align(uniformBufferOffsetAlignment)
        val uniformOffset = uniformBuffer.size.toInt()
        uniformBuffer.writeFloatLeArray(mat.data)
        uniformBuffer.writeUInt(colorMin)
        uniformBuffer.writeUInt(colorMax)
        uniformBuffer.writeFloatLe(valueMin)
        uniformBuffer.writeFloatLe(valueMax)
        uniformBuffer.writeFloatLe(firstX)
        uniformBuffer.align(16)
        val uniformLength = uniformBuffer.size.toInt() - uniformOffset

        // Each sample becomes two strip vertices: the value and a zero baseline.
        val vertexCount = length * 2
        val vertexOffset = filledBuffer.size.toInt()
        for (i in offset until offset + length) {
            filledBuffer.writeFloatLe(ys[i])
            filledBuffer.writeFloatLe(0.0f)
        }
        // Each sample takes 8 bytes; 4 samples give 8 vertices and 32 bytes.
        val vertexLength = filledBuffer.size.toInt() - vertexOffset

        renderCmds.add(
            FilledCommand(uniformOffset, uniformLength, vertexCount, vertexOffset, vertexLength)
        )
    }

    override fun drawGrid(
        x: Float,
        y: Float,
        sizeX: Float,
        sizeY: Float,
        div: Float,
        thickness: Float,
        divColor: UInt,
        majorColor: UInt,
        background: UInt,
        mat: Mat4x4
    ) {
        // The grid keeps all its parameters in its uniform block; it writes no instance or vertex
        // data.
        uniformBuffer.align(uniformBufferOffsetAlignment)
        val uniformOffset = uniformBuffer.size.toInt()
        uniformBuffer.writeFloatLeArray(mat.data)
        uniformBuffer.writeFloatLe(x)
        uniformBuffer.writeFloatLe(y)
        uniformBuffer.writeFloatLe(sizeX)
        uniformBuffer.writeFloatLe(sizeY)
        uniformBuffer.writeFloatLe(div)
        uniformBuffer.writeFloatLe(thickness)
        uniformBuffer.writeUInt(divColor)
        uniformBuffer.writeUInt(majorColor)
        uniformBuffer.writeUInt(background)
        uniformBuffer.align(16)
        val uniformLength = uniformBuffer.size.toInt() - uniformOffset

        renderCmds.add(GridCommand(uniformOffset, uniformLength))
    }

    /**
     * Recorded rather than applied now, so the rectangle takes effect at its place in the command
     * order during flush. Coordinates are measured from the top left and clamped in handleScissor.
     */
    override fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        renderCmds.add(ScissorCommand(true, x, y, width, height))
    }

    override fun unsetScissor() {
        renderCmds.add(ScissorCommand(false))
    }

    /**
     * Call after the frame's draw calls and before flush. constants is cleared only by flush, so a
     * second call in the same frame appends a second block and flips the staging buffer again.
     * Returns the total number of bytes staged.
     */
    fun uploadBuffers(width: Int, height: Int): Long {
        // The constants block holds the framebuffer width, the height and a zero float, padded to
        // 16 bytes.
        constants.writeFloatLe(width.toFloat())
        constants.writeFloatLe(height.toFloat())
        constants.writeFloatLe(0f)
        constants.align(16)
        constantsSize = constants.size.toInt()
        // Flipping sets the limit to the bytes written and the position to 0, so the upload and
        // the byte count cover only this frame's y data.
        incLineDataBuffer.staging.flip()

        val totalBytes =
            uniformBuffer.size + lineDataBuffer.size + filledBuffer.size +
                constantsSize + incLineDataBuffer.staging.limit()

        constantsGlBuffer.bind()
        constantsGlBuffer.upload(constants)
        constantsGlBuffer.unbind()

        uniformGlBuffer.bind()
        uniformGlBuffer.upload(uniformBuffer)
        uniformGlBuffer.unbind()

        instanceGlBuffer.bind()
        instanceGlBuffer.upload(lineDataBuffer)
        instanceGlBuffer.unbind()

        filledVertexGlBuffer.bind()
        filledVertexGlBuffer.upload(filledBuffer)
        filledVertexGlBuffer.unbind()

        incLineGlBuffer.bind()
        incLineGlBuffer.upload(incLineDataBuffer.staging)
        incLineGlBuffer.unbind()

        return totalBytes
    }

    /**
     * Must follow uploadBuffers, which fills the GL buffers and the constantsSize value that these
     * commands read.
     */
    fun flush(width: Int, height: Int) {
        if (renderCmds.isNotEmpty()) {
            // Blends each fragment over what is already drawn, weighted by its alpha. Blending is
            // turned on only when there is something to draw, and it stays on afterward.
            GLES30.glEnable(GL_BLEND)
            GLES30.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)

            for (cmd in renderCmds) {
                when (cmd) {
                    is LineCommand -> renderLines(cmd, constantsSize)
                    is LineIncrCommand -> renderLinesIncr(cmd, constantsSize)
                    is QuadCommand -> renderRects(cmd, constantsSize)
                    is FilledCommand -> renderFilled(cmd, constantsSize)
                    is GridCommand -> renderGrid(cmd, constantsSize)
                    is ScissorCommand -> handleScissor(cmd, width, height)
                }
            }
        }

        // Staged data is cleared even when there were no commands, so the next frame starts from
        // empty buffers.
        constants.clear()
        uniformBuffer.clear()
        lineDataBuffer.clear()
        filledBuffer.clear()
        renderCmds.clear()
        incLineDataBuffer.clear()
    }

    /**
     * Re-points the instance attributes at this command's offset and stride, replacing the offset
     * 0 and 24-byte stride set in initialize. The instance buffer must be bound first, because
     * each pointer captures it.
     */
    private fun renderLines(cmd: LineCommand, constantsSize: Int) {
        linePipeline.bind()
        linePipeline.program
            .bindUniformBuffer("Constants", constantsGlBuffer, 0, constantsSize)
        linePipeline.program
            .bindUniformBuffer("LineUniform", uniformGlBuffer, cmd.uniformOffset, cmd.uniformLength)
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, instanceGlBuffer.handle)

        GLES30.glVertexAttribPointer(1, 2, GL_FLOAT, false, cmd.pointStride, cmd.dataOffset)
        GLES30.glVertexAttribIPointer(2, 1, GL_UNSIGNED_INT, cmd.pointStride, cmd.dataOffset + 8)
        // The second point starts POINT_SIZE bytes after the first; with the joined stride of 12,
        // it is also the next instance's first point.
        GLES30.glVertexAttribPointer(
            3,
            2,
            GL_FLOAT,
            false,
            cmd.pointStride,
            cmd.dataOffset + POINT_SIZE
        )
        GLES30.glVertexAttribIPointer(
            4,
            1,
            GL_UNSIGNED_INT,
            cmd.pointStride,
            cmd.dataOffset + POINT_SIZE + 8
        )
        GLES30.glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0, cmd.instanceCount)
        linePipeline.unbind()
    }

    private fun renderLinesIncr(cmd: LineIncrCommand, constantsSize: Int) {
        lineIncrPipeline.bind()
        lineIncrPipeline.program
            .bindUniformBuffer("Constants", constantsGlBuffer, 0, constantsSize)
        lineIncrPipeline.program
            .bindUniformBuffer("LineUniform", uniformGlBuffer, cmd.uniformOffset, cmd.uniformLength)
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, incLineGlBuffer.handle)
        // The stride of 4 makes attribute 2, at offset +4, the next sample, so instance i uses
        // y[i] and y[i+1], counted from this command's byte offset.
        GLES30.glVertexAttribPointer(1, 1, GL_FLOAT, false, 4, cmd.dataOffset)
        GLES30.glVertexAttribPointer(2, 1, GL_FLOAT, false, 4, cmd.dataOffset + 4)
        GLES30.glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0, cmd.instanceCount)
        lineIncrPipeline.unbind()
    }

    private fun renderRects(cmd: QuadCommand, constantsSize: Int) {
        quadPipeline.bind()
        quadPipeline.program
            .bindUniformBuffer("Constants", constantsGlBuffer, 0, constantsSize)
        quadPipeline.program
            .bindUniformBuffer("RectUniform", uniformGlBuffer, cmd.uniformOffset, cmd.uniformLength)
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, instanceGlBuffer.handle)

        // Same layout as in the VAO, shifted by dataOffset. If 48 bytes come before this command,
        // its first rectangle's color is read at byte 64.
        GLES30.glVertexAttribPointer(1, 2, GL_FLOAT, false, QUAD_INSTANCE_STRIDE, cmd.dataOffset)
        GLES30.glVertexAttribPointer(2, 2, GL_FLOAT, false, QUAD_INSTANCE_STRIDE, cmd.dataOffset + 8)
        GLES30.glVertexAttribIPointer(3, 1, GL_UNSIGNED_INT, QUAD_INSTANCE_STRIDE, cmd.dataOffset + 16)
        GLES30.glVertexAttribPointer(4, 1, GL_FLOAT, false, QUAD_INSTANCE_STRIDE, cmd.dataOffset + 20)
        GLES30.glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_INT, 0, cmd.instanceCount)
        quadPipeline.unbind()
    }

    private fun renderFilled(cmd: FilledCommand, constantsSize: Int) {
        filledPipeline.bind()
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, filledVertexGlBuffer.handle)
        // A stride of 0 means tightly packed floats: vertex k reads the float at vertexOffset +
        // 4k.
        GLES30.glVertexAttribPointer(0, 1, GL_FLOAT, false, 0, cmd.vertexOffset)
        filledPipeline.program
            .bindUniformBuffer("Constants", constantsGlBuffer, 0, constantsSize)
        filledPipeline.program
            .bindUniformBuffer("FilledUniform", uniformGlBuffer, cmd.uniformOffset, cmd.uniformLength)
        // For 3 samples, the strip's 6 vertices alternate between value and baseline, forming 4
        // triangles between the curve and zero.
        GLES30.glDrawArrays(GL_TRIANGLE_STRIP, 0, cmd.vertexCount)
        filledPipeline.unbind()
    }

    private fun renderGrid(cmd: GridCommand, constantsSize: Int) {
        gridPipeline.bind()
        gridPipeline.program
            .bindUniformBuffer("Constants", constantsGlBuffer, 0, constantsSize)
        gridPipeline.program
            .bindUniformBuffer("GridUniform", uniformGlBuffer, cmd.uniformOffset, cmd.uniformLength)
        // Four strip vertices give two triangles covering the grid.
        GLES30.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        gridPipeline.unbind()
    }

    private fun handleScissor(cmd: ScissorCommand, width: Int, height: Int) {
        if (cmd.isSet) {
            GLES30.glEnable(GL_SCISSOR_TEST)
            // Clamps the rectangle to the framebuffer. Example: width 800, x = -10 and width 50
            // give x = 0 and w = 40.
            val x = cmd.x.coerceIn(0, width)
            val y = cmd.y.coerceIn(0, height)
            // The width is measured from the original right edge and then limited to what remains
            // inside the framebuffer. A box crossing the right edge shrinks, and one wholly
            // outside gets zero size; for example, x 900 with width 50 in an 800-wide frame gives
            // x 800 and w 0.
            val w = (cmd.x + cmd.width - x).coerceIn(0, width - x)
            val h = (cmd.y + cmd.height - y).coerceIn(0, height - y)
            // GL scissor origin is bottom-left.
            val flippedY = height - y - h
            // With a height of 600, y 20 and h 100 give flippedY 480, so GL rows 480 to 579 match
            // rows 20 to 119 counted from the top.
            GLES30.glScissor(x, flippedY, w, h)
        } else {
            GLES30.glDisable(GL_SCISSOR_TEST)
        }
    }

    /**
     * Requires initialize to have run, because every pipeline and GL buffer closed here is
     * lateinit.
     */
    override fun close() {
        renderCmds.clear()
        constants.clear()
        uniformBuffer.clear()
        lineDataBuffer.clear()
        filledBuffer.clear()

        linePipeline.close()
        lineIncrPipeline.close()
        quadPipeline.close()
        filledPipeline.close()
        gridPipeline.close()

        constantsGlBuffer.close()
        uniformGlBuffer.close()
        instanceGlBuffer.close()
        filledVertexGlBuffer.close()
        quadVertexBuffer.close()
        incLineGlBuffer.close()

        pool.release()
    }
}
