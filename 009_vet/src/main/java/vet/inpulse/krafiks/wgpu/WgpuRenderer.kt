/*
 * Records two-dimensional drawing calls (lines, rounded rectangles, filled value curves and grids)
 * into CPU byte buffers, then replays them as a wgpu render pass. Each draw call packs its
 * per-call uniform block into uniformBufferBuffer and its point or instance data into dataBuffer
 * or filledBufferBuffer, then appends a command that remembers the offsets and lengths it wrote.
 * flush uploads those buffers and a small constants block to GPU buffers, walks the commands in
 * recording order to set pipelines, bind groups and scissor rects, and then clears everything for
 * the next frame. initialize must run before flush can draw, because it creates the pipelines and
 * GPU buffers that flush uses.
 */
package vet.inpulse.krafiks.wgpu

import com.example.myapplication.ShaderSource

import ffi.ArrayHolder
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import ffi.memoryScope

import io.dalbeto.wgpu.WGPUIndexFormat_Uint16
import io.dalbeto.wgpu.WGPULimits
import io.dalbeto.wgpu.wgpuDeviceGetLimits
import io.dalbeto.wgpu.wgpuRenderPassEncoderDraw
import io.dalbeto.wgpu.wgpuRenderPassEncoderDrawIndexed
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetBindGroup
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetIndexBuffer
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetPipeline
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetScissorRect
import io.dalbeto.wgpu.wgpuRenderPassEncoderSetVertexBuffer

import kotlinx.io.Buffer
import kotlinx.io.writeFloatLe
import kotlinx.io.writeUInt
import kotlinx.io.writeUIntLe

import vet.inpulse.krafiks.LineOptions
import vet.inpulse.krafiks.Mat4x4
import vet.inpulse.krafiks.Rect
import vet.inpulse.krafiks.Renderer

/**
 * Implements the shared Renderer drawing calls on wgpu and owns every GPU object it creates, which
 * close releases.
 */
class WgpuRenderer : Renderer, AutoCloseable {

    /**
     * Defaults used until initialize reads the device limits; each draw call starts its records at
     * these alignments so that recorded offsets can be used as binding offsets.
     */
    var minStorageBufferOffsetAlignment = 256
    var minUniformBufferOffsetAlignment = 256

    /**
     * Corners of a unit square, two floats per vertex, shared as the per-vertex input of both the
     * line and the quad pipelines.
     */
    val lineVertexData = floatArrayOf(
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
    )

    /**
     * Two triangles (0,1,2) and (2,3,0) covering the unit square; each line or rect instance draws
     * these six indices.
     */
    val lineIndexData = shortArrayOf(
        0, 1, 2,
        2, 3, 0
    )

    lateinit var lineVertexBuffer: GpuBuffer
    lateinit var lineIndexBuffer: GpuBuffer
    lateinit var instanceBuffer: GpuBuffer
    lateinit var uniformBuffer: GpuBuffer
    lateinit var constantsBuffer: GpuBuffer
    lateinit var linePipeline: RenderPipeline
    lateinit var quadPipeline: RenderPipeline
    lateinit var filledPipeline: RenderPipeline
    lateinit var filledBuffer: GpuBuffer
    /**
     * CPU-side vertex data for filled curves, kept apart from dataBuffer because it is bound as a
     * vertex buffer rather than as storage.
     */
    val filledBufferBuffer = Buffer()
    lateinit var gridPipeline: RenderPipeline

    /**
     * Rebuilt on every flush with the target width and height and bound at group 0, binding 0 for
     * every pipeline.
     */
    val constants = Buffer()
    /**
     * Holds every per-command uniform block of the current frame back to back; commands refer to
     * their block by offset and length.
     */
    val uniformBufferBuffer = Buffer()
    /**
     * Holds line points and rect records for the frame; it is uploaded into instanceBuffer and
     * read as storage.
     */
    val dataBuffer = Buffer()
    /**
     * Replayed in the same order it was recorded, so a scissor command affects only the draws
     * recorded after it.
     */
    val renderCmds = mutableListOf<RenderCommand>()
    val allocator: MemoryAllocator = MemoryAllocator()
    val stagingBufferContext = StagingBufferContext()
    /**
     * Replaced on each flush with the largest buffer sizes seen so far.
     */
    var stats = Stats()
    /**
     * Everything created in initialize is added here; the allocator goes in first, so the reversed
     * close releases it last.
     */
    val closeables: MutableList<AutoCloseable> = mutableListOf(allocator)
    val dynamicOffsetsHolder = allocator.allocateBuffer(64u)
        .let { holder -> ArrayHolder<UInt>(holder.handler) }

    /**
     * Creates the four pipelines and the GPU buffers; the lateinit fields stay unset until this
     * runs, so a flush with pending commands fails before it.
     */
    fun initialize(
        device: JvmNativeAddress,
        colorTargets: List<ColorTargetDescription>,
        sampleCount: Int,
        resourceLoader: ResourceLoader
    ) {
        // The limits struct lives only inside this scope, so both alignments are copied into
        // fields before the scope ends.
        memoryScope { scope ->
            val limits = WGPULimits.allocate(scope)
            wgpuDeviceGetLimits(device, limits)
            minStorageBufferOffsetAlignment = limits.minStorageBufferOffsetAlignment.toInt()
            minUniformBufferOffsetAlignment = limits.minUniformBufferOffsetAlignment.toInt()
        }

        // Each shader resource is loaded as bytes and decoded as text, with "vert" and "frag" as
        // the entry points.
        val lineShaderSource = resourceLoader.loadResource("line")
        val lineDescription = ShaderSource.from(lineShaderSource.decodeToString(), "vert", "frag")
        val lineTopology = TopologyDescription(PrimitiveTopology.TriangleList, FrontFace.Clockwise, CullMode.None)
        val lineVertexBufferDescription = BufferDescriptionBuilder()
            .attribute(AttributeFormat.Float2, shaderLocation = 0)
            .build()
        // Line layout: group 0 holds the constants at binding 0 and the per-command uniform at
        // binding 1. Group 1 holds read-only storage for the point data, matching the companion
        // constants.
        linePipeline = RenderPipeline.create(
            device, lineDescription, lineTopology, colorTargets, listOf(lineVertexBufferDescription),
            PipelineLayout(
                *arrayOf(
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.Uniform)),
                            BindGroupLayoutEntry(1, BufferBindingLayout(type = BufferBindingType.Uniform)),
                        )
                    ),
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.ReadonlyStorage))
                        )
                    )
                )
            ),
            sampleCount
        ).getOrThrow()
        // Each object is added to closeables right after it is created, so close still releases
        // what was built if a later step throws.
        closeables.add(linePipeline)
        lineVertexBuffer = GpuBuffer.create(
            device, BufferUsage.usages(BufferUsage.Vertex), lineVertexData, label = "lineVertexBuffer",
            stagingBufferContext = stagingBufferContext
        )
        closeables.add(lineVertexBuffer)
        lineIndexBuffer = GpuBuffer.create(
            device, BufferUsage.usages(BufferUsage.Index), lineIndexData, label = "lineIndexBuffer",
            stagingBufferContext = stagingBufferContext
        )
        closeables.add(lineIndexBuffer)

        // Storage target for dataBuffer; 1024 and the 512 sizes below are the sizes requested at
        // creation.
        instanceBuffer = GpuBuffer.create(
            device, 1024u, BufferUsage.usages(BufferUsage.Storage, BufferUsage.CopyDst), label = "instanceBuffer",
            stagingBufferContext = stagingBufferContext
        )
        closeables.add(instanceBuffer)

        uniformBuffer = GpuBuffer.create(
            device, 512u, BufferUsage.usages(BufferUsage.Uniform, BufferUsage.CopyDst),
            label = "lineUniformBuffer", stagingBufferContext = stagingBufferContext
        )
        closeables.add(uniformBuffer)

        constantsBuffer = GpuBuffer.create(
            device, 512u, BufferUsage.usages(BufferUsage.Uniform, BufferUsage.CopyDst),
            label = "constantsBuffer", stagingBufferContext = stagingBufferContext
        )
        closeables.add(constantsBuffer)

        val quadShaderSource = resourceLoader.loadResource("quad")
        val quadDescription = ShaderSource.from(quadShaderSource.decodeToString(), "vert", "frag")
        val quadTopology = TopologyDescription(PrimitiveTopology.TriangleList, FrontFace.Clockwise, CullMode.None)
        // Has the same two bind-group layout as the line pipeline, but no vertex buffer
        // description is passed.
        quadPipeline = RenderPipeline.create(
            device, quadDescription, quadTopology, colorTargets,
            pipelineLayout = PipelineLayout(
                *arrayOf(
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.Uniform)),
                            BindGroupLayoutEntry(1, BufferBindingLayout(type = BufferBindingType.Uniform)),
                        )
                    ),
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.ReadonlyStorage))
                        )
                    )
                )
            ),
            multisampleCount = sampleCount
        ).getOrThrow()
        closeables.add(quadPipeline)

        val filledLineShaderSource = resourceLoader.loadResource("filled")
        val filledLineDescription = ShaderSource.from(filledLineShaderSource.decodeToString(), "vert", "frag")
        val filledLineTopology =
            TopologyDescription(PrimitiveTopology.TriangleStrip, FrontFace.Clockwise, CullMode.None)
        // Each filled vertex carries one float at shader location 0.
        val filledLinevertexBufferDesc = BufferDescriptionBuilder()
            .attribute(AttributeFormat.Float1, 0)
            .build()
        filledPipeline = RenderPipeline.create(
            device, filledLineDescription, filledLineTopology, colorTargets, listOf(filledLinevertexBufferDesc),
            PipelineLayout(
                *arrayOf(
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.Uniform)),
                            BindGroupLayoutEntry(1, BufferBindingLayout(type = BufferBindingType.Uniform)),
                        )
                    )
                )
            ),
            sampleCount
        ).getOrThrow()
        closeables.add(filledPipeline)
        // Receives filledBufferBuffer on flush and is bound as a vertex buffer, so it needs Vertex
        // usage as well as CopyDst.
        filledBuffer = GpuBuffer.create(
            device, 512u, BufferUsage.usages(BufferUsage.Vertex, BufferUsage.CopyDst),
            label = "filledBuffer", stagingBufferContext = stagingBufferContext
        )
        closeables.add(filledBuffer)

        val gridShaderSource = resourceLoader.loadResource("grid")
        val gridDescription = ShaderSource.from(gridShaderSource.decodeToString(), "vert", "frag")
        val gridTopology = TopologyDescription(PrimitiveTopology.TriangleStrip, FrontFace.Clockwise, CullMode.None)
        // The grid pipeline has no vertex buffers and only group 0, since renderGrid draws four
        // strip vertices from uniforms alone.
        gridPipeline = RenderPipeline.create(
            device, gridDescription, gridTopology, colorTargets, listOf(),
            PipelineLayout(
                *arrayOf(
                    BindGroupLayout(
                        *arrayOf(
                            BindGroupLayoutEntry(0, BufferBindingLayout(type = BufferBindingType.Uniform)),
                            BindGroupLayoutEntry(1, BufferBindingLayout(type = BufferBindingType.Uniform)),
                        )
                    )
                )
            ),
            sampleCount
        ).getOrThrow()
        closeables.add(gridPipeline)
    }

    /**
     * Records a polyline whose x values come from xs; the packing of each point follows the same
     * options that drawLinesCommon encodes in pointStride.
     */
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
        // Per point this writes an optional x, the y, and an optional packed color, in that order.
        drawLinesCommon(mat, options, length) { buffer ->
            for (i in 0..<length) {
                if (!options.onlyYaxis) {
                    buffer.writeFloatLe(xs[xOffset + i])
                }
                buffer.writeFloatLe(ys[yOffset + i])
                if (options.colorPerPoint) {
                    buffer.writeUInt(colors[colorOffset + i])
                }
            }
            // Pads the end of this line's data so the record ends on a 16-byte boundary.
            buffer.align(16)
        }
    }

    /**
     * Writes the uniform block for one line draw, lets the caller append the point data, and
     * records a LineCommand with both ranges and the instance count.
     */
    private fun drawLinesCommon(
        mat: Mat4x4,
        options: LineOptions,
        length: Int,
        pushLineData: (Buffer) -> Unit
    ) {
        // With fewer than two points no segment exists, so nothing is written and no command is
        // added.
        if (length < 2) {
            return
        }
        // Both buffers are aligned before the offsets are read, so each offset lands on a
        // device-legal binding boundary.
        uniformBufferBuffer.align(minUniformBufferOffsetAlignment)
        dataBuffer.align(minStorageBufferOffsetAlignment)
        val lineDataOffset = dataBuffer.size
        val lineUniformOffset = uniformBufferBuffer.size
        uniformBufferBuffer.writeFloatLeArray(mat.data)
        uniformBufferBuffer.writeFloatLe(options.thickness)
        uniformBufferBuffer.writeUInt(options.color)
        // Bit flags for the shader: 1 = y only, 2 = color per point, 4 = no caps. For example, y
        // only with caps off gives 1 or 4 = 5.
        var mode = 0u
        if (options.onlyYaxis) mode = mode or 1u
        if (options.colorPerPoint) mode = mode or 2u
        if (!options.cap) mode = mode or 4u
        uniformBufferBuffer.writeUIntLe(mode)

        // Counts the 4-byte values per point: x and y give 2, y only takes one away, and a
        // per-point color adds one. Unjoined lines take two points per segment, so the count
        // doubles. Y only with color, unjoined: (2-1+1)*2 = 4.
        var pointStride = 2u
        if (options.onlyYaxis) pointStride -= 1u
        if (options.colorPerPoint) pointStride += 1u
        if (!options.joined) pointStride *= 2u
        uniformBufferBuffer.writeUIntLe(pointStride)
        uniformBufferBuffer.align(16)

        // The callback writes straight into dataBuffer after lineDataOffset, so the data length is
        // whatever it appended.
        pushLineData(dataBuffer)

        val lineDataLength = dataBuffer.size - lineDataOffset
        val lineUniformLength = uniformBufferBuffer.size - lineUniformOffset
        // Joined points share ends, so 5 points make 4 segments. Unjoined points pair up, so 5
        // points make 2 segments and the last point is not drawn.
        val instanceCount = if (options.joined) length - 1 else length / 2
        val lineCommand =
            LineCommand(lineUniformOffset, lineUniformLength, lineDataOffset, lineDataLength, instanceCount.toLong())
        renderCmds.add(lineCommand)
    }

    /**
     * Same as drawLines, but x is not read from an array: sample i gets x = firstX + i, so firstX
     * 10 gives x 13 at i = 3.
     */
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
        drawLinesCommon(mat, options, length) { buffer ->
            for (i in 0..<length) {
                if (!options.onlyYaxis) {
                    buffer.writeFloatLe(firstX + i)
                }
                buffer.writeFloatLe(ys[offset + i])
                if (options.colorPerPoint) {
                    buffer.writeUInt(colors[colorOffset + i])
                }
            }
        }
    }

    /**
     * Records one QuadCommand whose instances are the rects, drawn with the shared unit quad; an
     * empty list records nothing.
     */
    override fun drawRects(rects: List<Rect>, mat: Mat4x4) {
        if (rects.isEmpty()) {
            return
        }
        // Aligned the same way as line data so the quad's offsets are valid binding offsets.
        uniformBufferBuffer.align(minUniformBufferOffsetAlignment)
        dataBuffer.align(minStorageBufferOffsetAlignment)
        val lineDataOffset = dataBuffer.size
        val lineUniformOffset = uniformBufferBuffer.size
        uniformBufferBuffer.writeFloatLeArray(mat.data)

        uniformBufferBuffer.align(16)

        // Each rect is six 4-byte values (x, y, width, height, color, radius), so 3 rects add 72
        // bytes.
        for (rect in rects) {
            dataBuffer.writeFloatLe(rect.x)
            dataBuffer.writeFloatLe(rect.y)
            dataBuffer.writeFloatLe(rect.width)
            dataBuffer.writeFloatLe(rect.height)
            dataBuffer.writeUInt(rect.color)
            dataBuffer.writeFloatLe(rect.radius)
        }

        val quadDataLength = dataBuffer.size - lineDataOffset
        val quadUniformLength = uniformBufferBuffer.size - lineUniformOffset
        val quadCommand =
            QuadCommand(lineUniformOffset, quadUniformLength, lineDataOffset, quadDataLength, rects.size.toLong())
        renderCmds.add(quadCommand)
    }

    /**
     * Records a filled curve from length y samples at offset, with color and value ranges for the
     * shader carried in the uniform block.
     */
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
        // At least two samples are needed for a strip; with fewer, nothing is written.
        if (length < 2) {
            return
        }
        uniformBufferBuffer.align(minUniformBufferOffsetAlignment)
        filledBufferBuffer.align(minStorageBufferOffsetAlignment)
        val uniformOffset = uniformBufferBuffer.size
        uniformBufferBuffer.writeFloatLeArray(mat.data)
        uniformBufferBuffer.writeUInt(colorMin)
        uniformBufferBuffer.writeUInt(colorMax)
        uniformBufferBuffer.writeFloatLe(valueMin)
        uniformBufferBuffer.writeFloatLe(valueMax)
        uniformBufferBuffer.writeFloatLe(firstX)
        uniformBufferBuffer.align(16)
        val uniformLength = uniformBufferBuffer.size - uniformOffset

        // Each sample writes its y followed by 0.0f, so 3 samples add 24 bytes and the command
        // asks for 3*2 = 6 vertices.
        val vertexOffset = filledBufferBuffer.size
        for (i in offset..<offset + length) {
            filledBufferBuffer.writeFloatLe(ys[i])
            filledBufferBuffer.writeFloatLe(0.0f)
        }
        val vertexLength = filledBufferBuffer.size - vertexOffset
        // renderFilled later binds filledBuffer at the recorded vertex offset and draws the
        // recorded vertex count as one instance.
        val filledCommand = FilledCommand(
            uniformOffset,
            uniformLength,
            length * 2L,
            vertexOffset,
            vertexLength,
        )
        renderCmds.add(filledCommand)
    }

    /**
     * Records a grid with no early return, so every call adds a command even when sizes are zero.
     */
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
        // Only a uniform block is written; the grid draw reads no instance or vertex data.
        uniformBufferBuffer.align(minUniformBufferOffsetAlignment)
        val uniformOffset = uniformBufferBuffer.size
        uniformBufferBuffer.writeFloatLeArray(mat.data)
        uniformBufferBuffer.writeFloatLe(x)
        uniformBufferBuffer.writeFloatLe(y)
        uniformBufferBuffer.writeFloatLe(sizeX)
        uniformBufferBuffer.writeFloatLe(sizeY)
        uniformBufferBuffer.writeFloatLe(div)
        uniformBufferBuffer.writeFloatLe(thickness)
        uniformBufferBuffer.writeUInt(divColor)
        uniformBufferBuffer.writeUInt(majorColor)
        uniformBufferBuffer.writeUInt(background)
        uniformBufferBuffer.align(16)
        val uniformLength = uniformBufferBuffer.size - uniformOffset
        val gridCommand = GridCommand(uniformOffset, uniformLength)
        renderCmds.add(gridCommand)
    }

    /**
     * The rectangle is stored as given; flush clamps it to the target size at replay time, when
     * width and height are known.
     */
    override fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        renderCmds.add(
            ScissorCommand(
                isSet = true,
                x = x,
                y = y,
                width = width,
                height = height,
            )
        )
    }

    /**
     * On replay this resets the scissor to the full target.
     */
    override fun unsetScissor() {
        renderCmds.add(
            ScissorCommand(
                isSet = false,
            )
        )
    }

    /**
     * Uploads the frame's buffers, encodes every recorded command into renderPass, clears all
     * recorded state, and returns the total CPU bytes uploaded.
     */
    fun flush(
        device: JvmNativeAddress,
        queue: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        width: Int,
        height: Int
    ): Long {
        // With nothing recorded, no constants are written and no upload happens; the return value
        // 0 signals that.
        if (renderCmds.isEmpty()) {
            return 0L
        }

        // The constants block is width, height and a zero float, padded by align(16); a 800 by 600
        // target writes 800f, 600f, 0f.
        constants.writeFloatLe(width.toFloat())
        constants.writeFloatLe(height.toFloat())
        constants.writeFloatLe(0.0f)

        constants.align(16)
        val constantsSize = constants.size

        // The total counts the four CPU buffers as they are before upload, which is what the
        // method returns.
        var totalSize = 0L
        totalSize += constants.size
        totalSize += uniformBufferBuffer.size
        totalSize += filledBufferBuffer.size
        totalSize += dataBuffer.size

        // All uploads happen before any draw is encoded, because every command binds ranges of
        // these GPU buffers.
        constantsBuffer.uploadBuffer(device, queue, constants)

        stats = stats.update(dataBuffer.size, uniformBufferBuffer.size, filledBufferBuffer.size)
        uniformBuffer.uploadBuffer(device, queue, uniformBufferBuffer)
        instanceBuffer.uploadBuffer(device, queue, dataBuffer)
        filledBuffer.uploadBuffer(device, queue, filledBufferBuffer)

        // Each command type goes to its own render helper, which sets its own pipeline, so
        // commands can be mixed in any order.
        renderCmds.forEach { cmd ->
            when (cmd) {
                is FilledCommand -> renderFilled(device, renderPass, cmd, constantsSize)
                is LineCommand -> renderLines(device, renderPass, cmd, constantsSize)
                is QuadCommand -> renderRects(device, renderPass, cmd, constantsSize)
                is ScissorCommand -> {
                    if (cmd.isSet) {
                        // Clamp the scissor rect to the render target.
                        val scissorX = cmd.x.coerceIn(0, width)
                        val scissorY = cmd.y.coerceIn(0, height)
                        // The part clipped off by a negative x or y is taken off the size too.
                        val scissorWidth = (cmd.x + cmd.width - scissorX).coerceIn(0, width - scissorX)
                        val scissorHeight = (cmd.y + cmd.height - scissorY).coerceIn(0, height - scissorY)
                        wgpuRenderPassEncoderSetScissorRect(
                            renderPass,
                            scissorX.toUInt(),
                            scissorY.toUInt(),
                            scissorWidth.toUInt(),
                            scissorHeight.toUInt()
                        )
                    } else {
                        wgpuRenderPassEncoderSetScissorRect(
                            renderPass,
                            0u, 0u, width.toUInt(), height.toUInt()
                        )
                    }
                }

                is GridCommand -> renderGrid(device, renderPass, cmd, constantsSize)
            }
        }
        // Clearing all buffers and commands after encoding makes the next frame's offsets start
        // again from zero.
        constants.clear()
        dataBuffer.clear()
        uniformBufferBuffer.clear()
        filledBufferBuffer.clear()
        renderCmds.clear()
        return totalSize
    }

    /**
     * Binds the constants and this grid's uniform block in a bind group made for this one draw,
     * then draws a four-vertex strip.
     */
    private fun renderGrid(
        device: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        cmd: GridCommand, constantsSize: Long
    ) {
        wgpuRenderPassEncoderSetPipeline(renderPass, gridPipeline.pipeline)

        val gridUniformBindGroupLayout = gridPipeline.bindGroupLayouts[0]
        val gridUniformBindGroup = BindGroup.create(
            device,
            gridUniformBindGroupLayout,
            listOf(
                BufferBindingEntry(
                    0, constantsBuffer,
                    0, constantsSize
                ),
                BufferBindingEntry(
                    1, uniformBuffer,
                    cmd.uniformOffset,
                    cmd.uniformLength
                )
            )
        )
        wgpuRenderPassEncoderSetBindGroup(renderPass, 0u, gridUniformBindGroup.bindGroup, 0u, null)
        wgpuRenderPassEncoderDraw(
            renderPass,
            vertexCount = 4u, // triangle strip square
            instanceCount = 1u,
            firstVertex = 0u,
            firstInstance = 0u
        )
        // The bind group is released right after the draw is encoded, so a new one is made for
        // each command.
        gridUniformBindGroup.release()
    }

    /**
     * Binds the filled pipeline, this command's slice of filledBuffer as vertex input, and its
     * uniform range, then draws its vertices as one instance.
     */
    private fun renderFilled(
        device: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        cmd: FilledCommand,
        constantsSize: Long,
    ) {
        wgpuRenderPassEncoderSetPipeline(renderPass, filledPipeline.pipeline)

        // The offset and size limit the vertex buffer to this command's samples, so the draw
        // starts at vertex 0 of its own slice.
        wgpuRenderPassEncoderSetVertexBuffer(
            renderPass,
            slot = 0u,
            buffer = filledBuffer.buffer,
            offset = cmd.vertexOffset.toULong(),
            size = cmd.vertexLength.toULong(),
        )

        val filledUniformBindGroupLayout = filledPipeline.bindGroupLayouts[0]
        val lineUniformBindGroup = BindGroup.create(
            device,
            filledUniformBindGroupLayout,
            listOf(
                BufferBindingEntry(
                    0, constantsBuffer,
                    0, constantsSize
                ),
                BufferBindingEntry(
                    1, uniformBuffer,
                    cmd.uniformOffset,
                    cmd.uniformLength
                )
            )
        )
        wgpuRenderPassEncoderSetBindGroup(renderPass, 0u, lineUniformBindGroup.bindGroup, 0u, null)

        wgpuRenderPassEncoderDraw(
            renderPass,
            vertexCount = cmd.vertexCount.toUInt(),
            instanceCount = 1u,
            firstVertex = 0u,
            firstInstance = 0u
        )
        lineUniformBindGroup.release()
    }

    /**
     * Draws cmd.instanceCount copies of the unit quad, each reading its segment from the storage
     * range bound at group 1.
     */
    private fun renderLines(
        device: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        cmd: LineCommand,
        constantsSize: Long,
    ) {
        wgpuRenderPassEncoderSetPipeline(renderPass, linePipeline.pipeline)

        // The unit quad buffers are rebound on every line command, since other command types may
        // have changed them in between.
        wgpuRenderPassEncoderSetVertexBuffer(
            renderPass, 0u, lineVertexBuffer.buffer,
            offset = 0u,
            lineVertexBuffer.size
        )
        wgpuRenderPassEncoderSetIndexBuffer(
            renderPass, lineIndexBuffer.buffer,
            format = WGPUIndexFormat_Uint16.toUInt(),
            offset = 0u,
            lineIndexBuffer.size
        )

        // Group and binding indices come from the companion constants, which match the layout
        // built in initialize.
        val lineUniformBindGroupLayout =
            linePipeline.bindGroupLayouts[LINE_UNIFORM_GROUP]
        val lineUniformBindGroup = BindGroup.create(
            device,
            lineUniformBindGroupLayout,
            listOf(
                BufferBindingEntry(
                    0, constantsBuffer,
                    0, constantsSize
                ),
                BufferBindingEntry(
                    LINE_UNIFORM_BINDING,
                    uniformBuffer,
                    cmd.uniformOffset,
                    cmd.uniformLength
                )
            )
        )

        val lineDataLayout =
            linePipeline.bindGroupLayouts[LINE_DATA_GROUP]
        // The storage range starts at cmd.dataOffset, which drawLinesCommon aligned to
        // minStorageBufferOffsetAlignment.
        val lineDataBindGroup = BindGroup.create(
            device,
            lineDataLayout,
            listOf(BufferBindingEntry(LINE_DATA_BINDING, instanceBuffer, cmd.dataOffset, cmd.dataLength))
        )

        wgpuRenderPassEncoderSetBindGroup(renderPass, 0u, lineUniformBindGroup.bindGroup, 0u, null)
        wgpuRenderPassEncoderSetBindGroup(renderPass, 1u, lineDataBindGroup.bindGroup, 0u, null)

        // The index count is six for every instance, taken from lineIndexData.
        wgpuRenderPassEncoderDrawIndexed(
            renderPass,
            indexCount = lineIndexData.size.toUInt(),
            instanceCount = cmd.instanceCount.toUInt(),
            firstIndex = 0u,
            baseVertex = 0,
            firstInstance = 0u
        )

        // Both per-command bind groups are released after the draw is encoded.
        lineUniformBindGroup.release()
        lineDataBindGroup.release()
    }

    /**
     * Draws one unit-quad instance per recorded rect, with the per-command uniform at group 0 and
     * the rect records as storage at group 1.
     */
    private fun renderRects(
        device: JvmNativeAddress,
        renderPass: JvmNativeAddress,
        cmd: QuadCommand,
        constantsSize: Long,
    ) {
        // The pipeline set is the quad one, while the bind groups below are built from the line
        // pipeline's layouts at the same indices.
        wgpuRenderPassEncoderSetPipeline(renderPass, quadPipeline.pipeline)

        wgpuRenderPassEncoderSetVertexBuffer(
            renderPass, 0u, lineVertexBuffer.buffer,
            offset = 0u,
            lineVertexBuffer.size
        )
        wgpuRenderPassEncoderSetIndexBuffer(
            renderPass, lineIndexBuffer.buffer,
            format = WGPUIndexFormat_Uint16.toUInt(), offset = 0u,
            lineIndexBuffer.size
        )

        val lineUniformBindGroupLayout =
            linePipeline.bindGroupLayouts[LINE_UNIFORM_GROUP]
        val lineUniformBindGroup = BindGroup.create(
            device,
            lineUniformBindGroupLayout,
            listOf(
                BufferBindingEntry(
                    0, constantsBuffer,
                    0, constantsSize
                ),
                BufferBindingEntry(
                    LINE_UNIFORM_BINDING,
                    uniformBuffer,
                    cmd.uniformOffset,
                    cmd.uniformLength
                )
            )
        )

        val lineDataLayout =
            linePipeline.bindGroupLayouts[LINE_DATA_GROUP]
        val lineDataBindGroup = BindGroup.create(
            device,
            lineDataLayout,
            listOf(BufferBindingEntry(LINE_DATA_BINDING, instanceBuffer, cmd.dataOffset, cmd.dataLength))
        )

        wgpuRenderPassEncoderSetBindGroup(renderPass, 0u, lineUniformBindGroup.bindGroup, 0u, null)
        wgpuRenderPassEncoderSetBindGroup(renderPass, 1u, lineDataBindGroup.bindGroup, 0u, null)

        wgpuRenderPassEncoderDrawIndexed(
            renderPass,
            indexCount = lineIndexData.size.toUInt(),
            instanceCount = cmd.instanceCount.toUInt(),
            firstIndex = 0u,
            baseVertex = 0,
            firstInstance = 0u
        )

        lineUniformBindGroup.release()
        lineDataBindGroup.release()
    }

    /**
     * Drops pending commands and CPU data, then closes the GPU objects and allocator.
     */
    override fun close() {
        renderCmds.clear()
        filledBufferBuffer.clear()
        constants.clear()
        uniformBufferBuffer.clear()
        dataBuffer.clear()
        // Objects close in reverse order of creation. The list is then emptied, so a second close
        // finds nothing to close.
        closeables.reversed().forEach { it.close() }
        closeables.clear()
    }

    /**
     * High-water marks in bytes for the three per-frame data buffers; the constants block is not
     * tracked.
     */
    data class Stats(
        val lineDataWatermark: Long = 0L,
        val uniformDataWatermark: Long = 0L,
        val filledWatermark: Long = 0L,
    ) {
        /**
         * Returns a new Stats holding, per field, the larger of the stored mark and the new size;
         * for example, marks 100 and size 80 keep 100.
         */
        fun update(
            line: Long,
            uniform: Long,
            filled: Long,
        ) = Stats(
            lineDataWatermark = if (line > lineDataWatermark) line else lineDataWatermark,
            uniformDataWatermark = if (uniform > uniformDataWatermark) uniform else uniformDataWatermark,
            filledWatermark = if (filled > filledWatermark) filled else filledWatermark,
        )
    }

    /**
     * Bind group and binding indices for the line layout, with the per-command uniform at group 0,
     * binding 1 and the point data at group 1, binding 0.
     */
    companion object {
        const val LINE_UNIFORM_GROUP = 0
        const val LINE_UNIFORM_BINDING = 1
        const val LINE_DATA_GROUP = 1
        const val LINE_DATA_BINDING = 0
    }
}
