/*
 * Batches 2D geometry on the CPU and draws it with OpenGL in one of three modes: colored points,
 * thick line segments drawn as instanced quads with round caps, or a filled shape made of
 * alternating baseline and value vertices. Callers queue data with addPoint, addPoints or
 * addPointsIndexed, which route by mode into the float arrays. render then uploads the used prefix
 * of those arrays and issues the draw for the same mode. The single points counter is shared by
 * every mode but counts points, samples or floats depending on the mode, so reset is needed
 * between batches and before a mode change. Quads and a shader-drawn grid use a separate instance
 * buffer and counter, and renderWaveform draws lines straight from another Mesh's buffers.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * All shaders and meshes are created as properties during construction and are held until release
 * is called.
 */
class Renderer() {
    val pointsShader: Shader =
        shaderFromResource("/point_shader.vert", "/point_shader.frag")
    /**
     * Each point is one vertex of seven floats, which pointAddPoint writes in the order of this
     * layout: x, y, four color components, then thickness.
     */
    val pointsMesh: Mesh = Mesh.Builder()
        .primitive(0)
        .layout(
            bufferLayout {
                positionX()
                positionY()
                color()
                width()
            },
        ).build()

    val instancedLineShader: Shader =
        shaderFromResource("/inst_line_shader.vert", "/simple_shader.frag")

    /**
     * Built once. Buffer 0 holds the static segment geometry from generateVertexData, while
     * buffers 1 and 2 are refilled with lineDataX and lineDataY on each renderLines call.
     */
    val lineMesh: Mesh = run {
        val (vertexData, indexData) = generateVertexData()

       Mesh.Builder()
            .layout(
                bufferLayout { position() },
                bufferLayout { positionX() },
                bufferLayout { positionY() },
            )
            .primitive(4)
            .withIndices()
            .build()
           .bufferData(0,  vertexData, usage = GL_STATIC_DRAW)
           .indexData(indexData)
    }

    val filledLineShader: Shader =
        shaderFromResource("/gradient_shader.vert", "/simple_shader.frag")
    /**
     * Takes three-float positions; filledAddPoint and filledAddPoints write two such vertices per
     * sample into pointsBuffer.
     */
    val filledLineMesh: Mesh = Mesh.Builder()
        .layout(bufferLayout { position() })
        .primitive(5)
        .build()

    /**
     * Mode decides both which buffer the add methods write and which private render method render
     * calls, so data added in one mode is drawn correctly only by a render in that same mode.
     */
    enum class Mode {
        POINT,
        LINE,
        LINE_FILLED
    }

    var mode: Mode = Mode.LINE
    var debug: Boolean = false
    /**
     * Sent to the grid shader as an integer uniform, 1 or 0, in renderGrid.
     */
    var flippedY: Boolean = false

    /**
     * These color and value pairs are sent as uniforms to the line and filled-line shaders in
     * renderLines, renderWaveform and renderLinesFilled; nothing here checks their order.
     */
    var lineColorMin: Float4 = Float4()
    var lineValueMin: Float = 0.0f
    var lineColorMax: Float4 = Float4()
    var lineValueMax: Float = 1.0f

    /**
     * Sent as the u_width uniform to the instanced line shader.
     */
    var lineThickness: Float = 1.0f
    /**
     * When true, consecutive samples are joined, so n samples give n - 1 segments. When false,
     * samples pair up as separate segments, so n samples give n / 2 segments.
     */
    var lineStrip: Boolean = false
    /**
     * When true, the whole line mesh including both round caps is drawn per segment; otherwise
     * only the first six indices, the body quad, are drawn.
     */
    var lineCap: Boolean = false

    /**
     * Sample coordinates for LINE mode, indexed by points; both arrays are grown together by
     * resizeIfNeeded so each holds at least points entries.
     */
    var lineDataX = FloatArray(1024)
    var lineDataY = FloatArray(1024)
    /**
     * Number of entries queued since reset, in the mode's own unit: points in POINT mode (seven
     * floats each), samples in LINE mode, and floats in LINE_FILLED mode (six per sample).
     */
    private var points = 0

    /**
     * Unit square with corners (0,0), (0,1), (1,1), (1,0) in buffer 0, split by the index data
     * into triangles 1-0-3 and 2-1-3. Buffer 1 holds per-instance color, translation and scale,
     * eight floats each as written by addQuad.
     */
    val quadMesh: Mesh = Mesh.Builder()
        .primitive(4)
        .withIndices()
        .layout(
            bufferLayout { position2d() },
            bufferLayout {
                color()
                translation2d()
                scale2d()
            },
        )
        .build()
        .bufferData(0, floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f))
        .indexData(shortArrayOf(1, 0, 3, 2, 1, 3))

    val quadShader: Shader = shaderFromResource("/inst_quad_shader.vert", "/simple_shader.frag")
    /**
     * Starts at 1,048,576 floats; doubling it would request 2,097,152, which the 2,000,000 cap in
     * resizeIfNeeded refuses with an IllegalArgumentException.
     */
    var quadsInstanceBuffer = FloatArray(1024 * 1024)
    /**
     * Counts floats, not quads. It grows by QUAD_INSTANCE_SIZE_FLOATS per addQuad, so the instance
     * count is quads / 8.
     */
    var quads = 0

    /**
     * Uses the same instanced quad vertex shader as quadShader, so the grid is a single quad whose
     * pattern comes from the grid fragment shader and its uniforms.
     */
    val gridShader: Shader = shaderFromResource("/inst_quad_shader.vert", "/grid_shader.frag")

    /**
     * Returns the same array while currentSize + sizeToAdd leaves room. Otherwise it returns a
     * copy grown to the larger of double the size or the exact need. Callers must store the result
     * back, because later writes have to go to the returned array.
     */
    private fun resizeIfNeeded(
        array: FloatArray,
        currentSize: Int,
        sizeToAdd: Int
    ): FloatArray {
        var ret = array
        if (currentSize + sizeToAdd < array.size) return ret

        // Example: size 1024 with 1020 used and 8 to add needs 1028, so newSize is max(2048, 1028)
        // = 2048.
        val newSize = max(array.size * 2, currentSize + sizeToAdd)
        // Throws IllegalArgumentException once the grown size would reach 2,000,000 floats.
        require(newSize < 2_000_000) { "requested size too big: $newSize" }
        @Suppress("KotlinConstantConditions")
        try {
            // When the request exactly fills the array, for example 1016 + 8 with size 1024, no
            // copy is made and the original array is returned.
            if (currentSize + sizeToAdd > array.size) {
                ret = array.copyOf(newSize)
            }
        } catch (e: Exception) {
            throw RuntimeException("currentSize=${array.size}. newSize=$newSize", e)
        }
        return ret
    }


    /**
     * Builds a triangle fan around centerIndex over the resolution - 1 arc vertices that follow
     * it. It adds one triangle closing the fan to topIndex and one closing it to bottomIndex.
     * reverseOrder swaps the last two indices of every triangle to flip its winding. With
     * resolution 5 this gives 3 fan triangles plus 2 closing ones, or 15 indices.
     */
    fun generateIndexData(resolution: Int, centerIndex: Int, topIndex: Int, bottomIndex: Int, reverseOrder: Boolean): ShortArray {
        val numTriangles = resolution - 2
        val indices = ShortArray(numTriangles * 3)
        for (i in 0 until numTriangles) {
            val index = i * 3
            indices[index + 0] = centerIndex.toShort()
            if(!reverseOrder) {
                indices[index + 1] = (centerIndex + i + 1).toShort()
                indices[index + 2] = (centerIndex + i + 2).toShort()
            } else{
                indices[index + 1] = (centerIndex + i + 2).toShort()
                indices[index + 2] = (centerIndex + i + 1).toShort()

            }

        }
        // Closes the gap between the quad's top corner and the first arc vertex at centerIndex +
        // 1.
        val topTrig =
            if (!reverseOrder)
                shortArrayOf(
                    centerIndex.toShort(),
                    topIndex.toShort(),
                    (centerIndex + 1).toShort()
                )
            else
                shortArrayOf(
                    centerIndex.toShort(),
                    (centerIndex + 1).toShort(),
                    topIndex.toShort()
                )
        // Closes the gap between the last arc vertex at centerIndex + resolution - 1 and the
        // quad's bottom corner.
        val bottomTrig =
            if (!reverseOrder)
            shortArrayOf(
                centerIndex.toShort(),
                (centerIndex + resolution - 1).toShort(),
                bottomIndex.toShort()
            )
            else
                shortArrayOf(
                    centerIndex.toShort(),
                    bottomIndex.toShort(),
                    (centerIndex + resolution - 1).toShort()
                )

        return topTrig + indices + bottomTrig
    }

    /**
     * Builds a unit segment body plus two half-disc caps of radius 0.5 for lineMesh, giving 14
     * vertices and 36 indices. Vertices 0-3 are the quad, 4 is the left center, 5-8 the left arc,
     * 9 the right center and 10-13 the right arc. z is 0 at the left end and 1 at the right end,
     * matching the quad corners.
     */
    fun generateVertexData(): Pair<FloatArray, ShortArray> {
        val resolution = 5
        val arraySize = (resolution - 1) * 3
        val vertexLeft = FloatArray(arraySize)
        val vertexRight = FloatArray(arraySize)
        // Angles start at pi/2 and step by pi/5, so i = 1..4 gives 126, 162, 198 and 234 degrees.
        // That is the arc strictly between the top (90) and bottom (270) points, which the quad
        // corners already supply.
        val step = PI.toFloat() / resolution
        val startingAngle = PI.toFloat() / 2

        for (i in 1 until resolution) {
            val xLeft = cos(startingAngle + step * i) *0.5f
            val yLeft = sin(startingAngle + step * i) *0.5f
            // Negating cos mirrors the left arc onto the right side, so the right cap bulges
            // toward +x.
            val xRight = -cos(startingAngle + step * i)*0.5f
            val yRight = sin(startingAngle + step * i)*0.5f

            val index = (i - 1) * 3

            vertexLeft[index + 0] = xLeft
            vertexLeft[index + 1] = yLeft
            vertexLeft[index + 2] = 0.0f

            vertexRight[index + 0] = xRight
            vertexRight[index + 1] = yRight
            vertexRight[index + 2] = 1.0f
        }

        val centerLeft = floatArrayOf(0.0f, 0.0f, 0.0f)
        val centerRight = floatArrayOf(0.0f, 0.0f, 1.0f)

        val quadData = floatArrayOf(
            //-------> x,     y,     z

            0f, -0.5f, 0f,

            0f, -0.5f, 1f,

            0f, 0.5f, 1f,

            0f, 0.5f, 0f
        )
        // Combine all vertex arrays
        val vertexData = quadData + centerLeft + vertexLeft + centerRight + vertexRight


        // Indices of the two triangles forming the quad
        val quadIndices = shortArrayOf(
            0, 1,2,  // Triangle 1
            0, 2, 3   // Triangle 2
        )

        // Generate the indexData for left and right
        val leftIndices = generateIndexData(resolution, 4, 3, 0, false)
        // (12 + 3 + 12) / 3 = 9, the vertex index of centerRight.
        val rightOffsetInVert = (quadData.size+centerLeft.size + vertexLeft.size) / 3

        // The right cap closes to quad corners 2 (top, z 1) and 1 (bottom, z 1). Its mirrored x
        // positions need reversed winding to keep the same orientation as the left cap.
        val rightIndices = generateIndexData(resolution, rightOffsetInVert, 2, 1, true)
        val indexData = quadIndices + leftIndices + rightIndices
        return Pair(vertexData, indexData)
    }

    /**
     * Appends one instance of eight floats (color RGBA, x, y, sizeX, sizeY) at offset quads,
     * growing quadsInstanceBuffer first when needed.
     */
    fun addQuad(x: Float, y: Float, sizeX: Float, sizeY: Float, color: Float4 = BLACK_FLOAT4) {
        // quadsInstanceBuffer is reassigned inside the let, so the writes below go to the grown
        // array rather than the one held in it.
        quadsInstanceBuffer.let {
            val offset = quads
            quadsInstanceBuffer = resizeIfNeeded(it, offset, QUAD_INSTANCE_SIZE_FLOATS)
            quadsInstanceBuffer[offset + 0] = color.x
            quadsInstanceBuffer[offset + 1] = color.y
            quadsInstanceBuffer[offset + 2] = color.z
            quadsInstanceBuffer[offset + 3] = color.w
            quadsInstanceBuffer[offset + 4] = x
            quadsInstanceBuffer[offset + 5] = y
            quadsInstanceBuffer[offset + 6] = sizeX
            quadsInstanceBuffer[offset + 7] = sizeY
        }
        quads+= QUAD_INSTANCE_SIZE_FLOATS
    }

    /**
     * Routes a single sample by mode; color and thickness are used only in POINT mode and ignored
     * otherwise.
     */
    fun addPoint(x: Float, y: Float, color: Float4 = BLACK_FLOAT4, thickness: Float = 1f) {
        when (mode) {
            Mode.POINT -> pointAddPoint(x, y, color, thickness)
            Mode.LINE -> lineAddPoint(x, y)
            Mode.LINE_FILLED -> filledAddPoint(x, y)
        }
    }


    /**
     * Takes length samples from xs and ys starting at offset, so both arrays must hold offset +
     * length entries. In LINE mode they are block-copied instead of being added one by one.
     */
    fun addPoints(xs: FloatArray, ys: FloatArray, offset: Int, length: Int, color: Float4 = BLACK_FLOAT4, thickness: Float = 1f) {
        when (mode) {
            Mode.POINT -> {
                for (i in 0 until length)
                    pointAddPoint(xs[offset + i], ys[offset + i], color, thickness)
            }

            Mode.LINE -> {
                lineDataX = resizeIfNeeded(lineDataX, points, length)
                lineDataY = resizeIfNeeded(lineDataY, points, length)
                xs.copyInto(lineDataX, points, offset, offset + length)
                ys.copyInto(lineDataY, points, offset, offset + length)
                // the other modes advance points in their helpers
                points += length
            }
            Mode.LINE_FILLED -> filledAddPoints(xs, ys, offset, length)
        }
    }

    /**
     * Works like addPoints, but x values are generated: sample i gets x = firstIndex + i, and y
     * comes from p[offset + i]. For example, firstIndex 100 with length 3 gives x values 100, 101
     * and 102.
     */
    fun addPointsIndexed(firstIndex: Int, p: FloatArray, offset: Int, length: Int, color: Float4 = BLACK_FLOAT4, thickness: Float = 1f) {
        when (mode) {
            Mode.POINT -> {
                for (i in 0 until length)
                    pointAddPoint(
                        (firstIndex + i).toFloat(),
                        p[i + offset],
                        color,
                        thickness
                    )
            }

            Mode.LINE -> {
                lineDataX = resizeIfNeeded(lineDataX, points, length)
                lineDataY = resizeIfNeeded(lineDataY, points, length)
                for (i in 0 until length) {
                    lineDataX[points + i] = (firstIndex + i).toFloat()
                }
                p.copyInto(lineDataY, points, offset, offset + length)
                // pointAddPoint advances points itself
                points += length
            }

            Mode.LINE_FILLED -> TODO()
        }
    }

    /**
     * Growing both arrays before writing keeps index points valid in each.
     */
    private fun lineAddPoint(x: Float, y: Float) {
        lineDataX = resizeIfNeeded(lineDataX, points, 1)
        lineDataY = resizeIfNeeded(lineDataY, points, 1)
        lineDataX[points] = x
        lineDataY[points] = y
        points++
    }

    /**
     * Shared by POINT mode (seven floats per point) and LINE_FILLED mode (six floats per sample),
     * which lay out their data differently.
     */
    private var pointsBuffer = FloatArray(10000)

    /**
     * offset is in floats, so the third point (points = 2) starts at float 14.
     */
    private fun pointAddPoint(x: Float, y: Float, color: Float4 = BLACK_FLOAT4, thickness: Float = 1f) {
        val offset = points * POINT_SIZE_FLOATS
        pointsBuffer = resizeIfNeeded(pointsBuffer, offset, POINT_SIZE_FLOATS)
        pointsBuffer[offset + 0] = x
        pointsBuffer[offset + 1] = y
        pointsBuffer[offset + 2] = color.x
        pointsBuffer[offset + 3] = color.y
        pointsBuffer[offset + 4] = color.z
        pointsBuffer[offset + 5] = color.w
        pointsBuffer[offset + 6] = thickness
        points++
    }

    /**
     * Writes a baseline vertex (x, 0, 0) followed by the value vertex (x, y, 0), so consecutive
     * samples alternate bottom and top vertices. points advances by 6 floats.
     */
    private fun filledAddPoint(x: Float, y: Float) {
        val offset = points
        pointsBuffer = resizeIfNeeded(pointsBuffer, offset, 6)
        pointsBuffer[offset + 0] = x
        pointsBuffer[offset + 1] = 0f
        pointsBuffer[offset + 2] = 0f
        pointsBuffer[offset + 3] = x
        pointsBuffer[offset + 4] = y
        pointsBuffer[offset + 5] = 0f
        points += 6
    }

    /**
     * Batch form of filledAddPoint. It grows once for length * 6 floats and then writes the same
     * vertex pairs, so 3 samples add 18 floats.
     */
    private fun filledAddPoints(xs: FloatArray, ys: FloatArray, offset: Int, length: Int) {
        val toAdd = length * 6
        pointsBuffer = resizeIfNeeded(pointsBuffer, points, toAdd)
        for (i in 0 until length) {
            val x = xs[offset + i]
            val y = ys[offset + i]
            val base = points + i * 6
            pointsBuffer[base + 0] = x
            pointsBuffer[base + 1] = 0f
            pointsBuffer[base + 2] = 0f
            pointsBuffer[base + 3] = x
            pointsBuffer[base + 4] = y
            pointsBuffer[base + 5] = 0f
        }
        points += toAdd
    }

    /**
     * Only rewinds the counters; buffer contents and capacity are kept and get overwritten by the
     * next adds.
     */
    fun reset() {
        points = 0
        quads = 0
    }

    /**
     * Draws whatever the current mode's buffer holds without clearing it, so the same data can be
     * redrawn until reset.
     */
    fun render(
        camera: Camera,
        model: Mat4,
    ) {
        when (mode) {
            Mode.POINT -> renderPoints(camera, model)
            Mode.LINE -> renderLines(camera, model)
            Mode.LINE_FILLED -> renderLinesFilled(camera, model)
        }
    }

    fun release() {
        pointsShader.release()
        pointsMesh.release()
        instancedLineShader.release()
        lineMesh.release()
        quadMesh.release()
        quadShader.release()
        gridShader.release()
    }

    /**
     * Uploads only the used prefix of pointsBuffer, points * 7 floats, then draws points vertices
     * using the view-projection matrix times the model matrix.
     */
    private fun renderPoints(
        camera: Camera,
        model: Mat4,
    ) {
        pointsMesh.bufferSubData(0, pointsBuffer, 0, points * POINT_SIZE_FLOATS)

        pointsShader.bind()
        pointsMesh.bind(pointsShader)
        pointsShader.setMvpMatrix(camera.vp.toM4() * model.toM4())
        pointsMesh.render(count = points)
        // Unbinding happens only in debug mode, so after a normal frame the shader and mesh stay
        // bound.
        if (debug) {
            pointsMesh.unbind()
            pointsShader.unbind()
        }
    }


    /**
     * Draws one quad covering (x, y, sizeX, sizeY) whose grid lines come from the grid fragment
     * shader. It reuses the quad instance buffer and sets quads to 0 both before and after, so any
     * quads queued for renderQuads are discarded.
     */
    fun renderGrid(
        camera: Camera,
        x: Float,
        y: Float,
        sizeX: Float,
        sizeY: Float,
        div: Float,
        offsetY: Float,
        thickness: Float,
        minorColor: Float4,
        majorColor: Float4,
    ) {
        quads = 0
        addQuad(x, y, sizeX, sizeY)
        quadMesh.bufferSubData(1, quadsInstanceBuffer, 0, quads, 0)
        gridShader.bind()
        quadMesh.bind(gridShader)
        quadMesh.bindBuffer(1)
        // These attribute handles are looked up on quadShader, which is built from the same vertex
        // shader source as gridShader.
        val translationAttributeHandle = Usage.TRANSLATION_2D.let { quadShader.attributes[it] }
        val scale2dAttributeHandle = Usage.SCALE_2D.let { quadShader.attributes[it] }
        val colorAttributeHandle = Usage.COLOR.let { quadShader.attributes[it] }
        // Divisor 1 makes color, translation and scale advance once per instance rather than once
        // per vertex.
        colorAttributeHandle?.also { glVertexAttribDivisor(it, 1) }
        translationAttributeHandle?.also { glVertexAttribDivisor(it, 1) }
        scale2dAttributeHandle?.also { glVertexAttribDivisor(it, 1) }

        gridShader.setMvpMatrix(camera.vp)

        val u_grid_size = gridShader.allUniforms[U_GRID_SIZE]
        val u_grid_pos = gridShader.allUniforms[U_GRID_POS]
        val u_grid_offset_y = gridShader.allUniforms[U_GRID_OFFSET_Y]
        // The !! makes a missing uniform throw NullPointerException for these four names, while
        // the other handles are passed on possibly null.
        val u_grid_div = gridShader.allUniforms[U_GRID_DIV]!!.toInt()
        val u_grid_thickness = gridShader.allUniforms[U_GRID_THICKNESS]!!.toInt()
        val u_grid_div_color = gridShader.allUniforms[U_GRID_DIV_COLOR]!!.toInt()
        val u_grid_major_color = gridShader.allUniforms[U_GRID_MAJOR_COLOR]!!.toInt()
        val u_resolution = gridShader.allUniforms[U_RESOLUTION]
        val u_flipped_y = gridShader.allUniforms[U_FLIPPED_Y]
        val u_camera_pos = gridShader.allUniforms[U_CAMERA_POS]
        gridShader.setUniformFloat2(u_grid_size, Float2(sizeX, sizeY))
        gridShader.setUniformFloat2(u_grid_pos, Float2(x, y))
        gridShader.setUniformFloat(u_grid_div, div)
        gridShader.setUniformFloat(u_grid_offset_y, offsetY)
        gridShader.setUniformFloat(u_grid_thickness, thickness)
        gridShader.setUniformFloat4(u_grid_div_color, minorColor)
        gridShader.setUniformFloat4(u_grid_major_color, majorColor)
        gridShader.setUniformFloat2(u_resolution, Float2(camera.width, camera.height))
        gridShader.setUniform1i(u_flipped_y, if (flippedY) 1 else 0)
        // camera position wrapped to one major grid cell (5 divisions)
        val modX = camera.eye.x.mod(div * 5)
        val modY = camera.eye.y.mod(div * 5)
        // Example: div 10 gives a 50-unit cell, so eye x 123 becomes 23. Kotlin's mod takes the
        // divisor's sign, so eye x -7 becomes 43.
        gridShader.setUniformFloat2(u_camera_pos, Float2(modX, modY))
        quadMesh.renderInstanced(instances = quads / QUAD_INSTANCE_SIZE_FLOATS)
        // Divisors go back to 0 so later draws using these attribute slots read them per vertex
        // again.
        colorAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        translationAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        scale2dAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        if (debug) {
            quadMesh.unbind()
            gridShader.unbind()
        }
        quads = 0
    }

    /**
     * Draws every quad queued with addQuad in one instanced call, and returns before binding
     * anything when none are queued. It does not clear quads.
     */
    fun renderQuads(camera: Camera, model: Mat4) {
        if (quads < 1)
            return
        quadMesh.bufferSubData(1, quadsInstanceBuffer, 0, quads, 0)

        quadShader.bind()
        quadMesh.bind(quadShader)
        quadMesh.bindBuffer(1)
        val translationAttributeHandle = Usage.TRANSLATION_2D.let { quadShader.attributes.get(it) }
        val scale2dAttributeHandle = Usage.SCALE_2D.let { quadShader.attributes.get(it) }
        val colorAttributeHandle = Usage.COLOR.let { quadShader.attributes.get(it) }
        colorAttributeHandle?.also { glVertexAttribDivisor(it, 1) }
        translationAttributeHandle?.also { glVertexAttribDivisor(it, 1) }
        scale2dAttributeHandle?.also { glVertexAttribDivisor(it, 1) }

        quadShader.setMvpMatrix(camera.vp.toM4() * model.toM4())
        quadMesh.renderInstanced(instances = quads / QUAD_INSTANCE_SIZE_FLOATS)
        colorAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        translationAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        scale2dAttributeHandle?.also { glVertexAttribDivisor(it, 0) }
        if (debug) {
            quadMesh.unbind()
            quadShader.unbind()
        }

    }

    /**
     * Draws queued samples as instanced segments over lineMesh's body-and-cap geometry. Each
     * instance reads its endpoint A and B coordinates from buffers 1 and 2. Fewer than two samples
     * draw nothing.
     */
    private fun renderLines(
        camera: Camera,
        model: Mat4,
    ) {
        if (points < 2) {
            return
        }
        lineMesh.bufferSubData(1, lineDataX, 0, points, 0)
        lineMesh.bufferSubData(2, lineDataY, 0, points, 0)
        instancedLineShader.bind()
        lineMesh.bind(instancedLineShader)

        // With stride 0 the floats are tightly packed, so instance i reads A = sample i and B =
        // sample i + 1 (4 bytes later). Stride 8 skips two floats per instance, so A = sample 2i
        // and B = sample 2i + 1.
        val stride = if (lineStrip) 0 else 4 * 2

        lineMesh.bindBuffer(1)

        // The !! throws if the shader has no attribute with this name.
        val aPosAX = instancedLineShader.allAttributes[ATTR_POS_A_X]!!.toInt()
        glEnableVertexAttribArray(aPosAX)
        glVertexAttribPointer(aPosAX, 1, GL_FLOAT, false, stride, 0)
        glVertexAttribDivisor(aPosAX, 1)

        val aPosBX = instancedLineShader.allAttributes[ATTR_POS_B_X]!!.toInt()
        glEnableVertexAttribArray(aPosBX)
        glVertexAttribPointer(aPosBX, 1, GL_FLOAT, false, stride, 4)
        glVertexAttribDivisor(aPosBX, 1)

        lineMesh.bindBuffer(2)

        val aPosAY = instancedLineShader.allAttributes[ATTR_POS_A_Y]!!.toInt()
        glEnableVertexAttribArray(aPosAY)
        glVertexAttribPointer(aPosAY, 1, GL_FLOAT, false, stride, 0)
        glVertexAttribDivisor(aPosAY, 1)

        val aPosBY = instancedLineShader.allAttributes[ATTR_POS_B_Y]!!.toInt()
        glEnableVertexAttribArray(aPosBY)
        glVertexAttribPointer(aPosBY, 1, GL_FLOAT, false, stride, 4)
        glVertexAttribDivisor(aPosBY, 1)

        instancedLineShader.setMvpMatrix(camera.vp.toM4() * model.toM4())
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_WIDTH], lineThickness)
        instancedLineShader.setUniformFloat2(instancedLineShader.allUniforms[U_RESOLUTION], Float2(camera.width, camera.height))

        instancedLineShader.setUniformFloat4(instancedLineShader.allUniforms[U_COLOR_MIN], lineColorMin)
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_VALUE_MIN], lineValueMin)

        instancedLineShader.setUniformFloat4(instancedLineShader.allUniforms[U_COLOR_MAX], lineColorMax)
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_VALUE_MAX], lineValueMax)

        // Example: 5 samples give 4 strip segments, or 2 separate segments with the fifth sample
        // unused.
        val instances = if (lineStrip) points - 1 else points / 2
        // Six indices cover just the body quad's two triangles, which lead the index data.
        val count = if(lineCap) lineMesh.numVertices() else 6
        lineMesh.renderInstanced(count = count, instances = instances)
        // Resetting the divisors makes these attribute slots per-vertex again for other meshes.
        glVertexAttribDivisor(aPosAX, 0)
        glVertexAttribDivisor(aPosBX, 0)
        glVertexAttribDivisor(aPosAY, 0)
        glVertexAttribDivisor(aPosBY, 0)
        if (debug) {
            lineMesh.unbind()
            instancedLineShader.unbind()
        }
    }

    /**
     * Draws wavePoints - 1 joined segments directly from waveformData's buffer 0 (x) and buffer 1
     * (y), starting at sample offset, with no copy into lineDataX or lineDataY. The segment
     * geometry still comes from lineMesh, and caps are never drawn.
     */
    fun renderWaveform(camera: Camera, model: Mat4, waveformData: Mesh, offset: Int, wavePoints: Int) {
        instancedLineShader.bind()
        lineMesh.bind(instancedLineShader)

        val stride = 0

        // glVertexAttribPointer captures whichever array buffer is bound when it is called.
        // Binding waveformData's buffers here redirects only these four attributes, while lineMesh
        // supplies the rest.
        waveformData.bindBuffer(0)

        val aPosAX = instancedLineShader.allAttributes[ATTR_POS_A_X]!!.toInt()
        glEnableVertexAttribArray(aPosAX)
        // Offsets are in bytes at 4 per float, so offset 10 starts A at byte 40 and B at byte 44.
        glVertexAttribPointer(aPosAX, 1, GL_FLOAT, false, stride, offset * 4)
        glVertexAttribDivisor(aPosAX, 1)

        val aPosBX = instancedLineShader.allAttributes[ATTR_POS_B_X]!!.toInt()
        glEnableVertexAttribArray(aPosBX)
        glVertexAttribPointer(aPosBX, 1, GL_FLOAT, false, stride, (offset + 1) * 4)
        glVertexAttribDivisor(aPosBX, 1)

        waveformData.bindBuffer(1)

        val aPosAY = instancedLineShader.allAttributes[ATTR_POS_A_Y]!!.toInt()
        glEnableVertexAttribArray(aPosAY)
        glVertexAttribPointer(aPosAY, 1, GL_FLOAT, false, stride, offset * 4)
        glVertexAttribDivisor(aPosAY, 1)

        val aPosBY = instancedLineShader.allAttributes[ATTR_POS_B_Y]!!.toInt()
        glEnableVertexAttribArray(aPosBY)
        glVertexAttribPointer(aPosBY, 1, GL_FLOAT, false, stride, (offset + 1) * 4)
        glVertexAttribDivisor(aPosBY, 1)

        instancedLineShader.setMvpMatrix(camera.vp.toM4() * model.toM4())
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_WIDTH], lineThickness)
        instancedLineShader.setUniformFloat2(instancedLineShader.allUniforms[U_RESOLUTION], Float2(camera.width, camera.height))

        instancedLineShader.setUniformFloat4(instancedLineShader.allUniforms[U_COLOR_MIN], lineColorMin)
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_VALUE_MIN], lineValueMin)

        instancedLineShader.setUniformFloat4(instancedLineShader.allUniforms[U_COLOR_MAX], lineColorMax)
        instancedLineShader.setUniformFloat(instancedLineShader.allUniforms[U_VALUE_MAX], lineValueMax)

        val instances = wavePoints - 1
        val count = 6
        lineMesh.renderInstanced(count = count, instances = instances)
        glVertexAttribDivisor(aPosAX, 0)
        glVertexAttribDivisor(aPosBX, 0)
        glVertexAttribDivisor(aPosAY, 0)
        glVertexAttribDivisor(aPosBY, 0)
        if (debug) {
            lineMesh.unbind()
            instancedLineShader.unbind()
        }
    }

    /**
     * Draws the alternating baseline and value vertices from pointsBuffer; here points counts
     * floats, so the vertex count is points / 3.
     */
    private fun renderLinesFilled(
        camera: Camera,
        model: Mat4,
    ) {
        // Fewer than 9 floats means fewer than three vertices. Since each sample adds 6 floats, at
        // least two samples (12 floats, 4 vertices) are needed.
        if (points < 9)
            return
        filledLineMesh.bufferSubData(0, pointsBuffer, 0, points, 0)
        filledLineShader.bind()
        filledLineMesh.bind(filledLineShader)

        filledLineShader.setMvpMatrix(camera.vp.toM4() * model.toM4())

        filledLineShader.setUniformFloat4(filledLineShader.allUniforms[U_COLOR_MIN], lineColorMin)
        filledLineShader.setUniformFloat(filledLineShader.allUniforms[U_VALUE_MIN], lineValueMin)

        filledLineShader.setUniformFloat4(filledLineShader.allUniforms[U_COLOR_MAX], lineColorMax)
        filledLineShader.setUniformFloat(filledLineShader.allUniforms[U_VALUE_MAX], lineValueMax)

        filledLineMesh.render(count = points / 3)
        if (debug) {
            filledLineMesh.unbind()
            filledLineShader.unbind()
        }
    }

    /**
     * Attribute and uniform names here are looked up in the shaders at draw time, and the size
     * constants give the floats per queued item.
     */
    companion object {
        val BLACK_FLOAT4 = Float4(0.0f, 0.0f, 0.0f, 1f)
        /**
         * Matches pointsMesh's layout and the seven writes in pointAddPoint.
         */
        const val POINT_SIZE_FLOATS = 7
        /**
         * Matches the eight writes in addQuad and the per-instance layout of quadMesh's buffer 1.
         */
        const val QUAD_INSTANCE_SIZE_FLOATS = 8

        const val ATTR_POS_A_X = "pos_a_x"
        const val ATTR_POS_A_Y = "pos_a_y"
        const val ATTR_POS_B_X = "pos_b_x"
        const val ATTR_POS_B_Y = "pos_b_y"

        const val U_RESOLUTION = "u_resolution"
        const val U_WIDTH = "u_width"
        const val U_COLOR_MIN = "u_color_min"
        const val U_VALUE_MIN = "u_value_min"
        const val U_COLOR_MAX = "u_color_max"
        const val U_VALUE_MAX = "u_value_max"
        const val U_FLIPPED_Y = "u_flipped_y"
        const val U_GRID_DIV = "grid_div"
        const val U_GRID_THICKNESS = "grid_thickness"
        const val U_GRID_OFFSET_Y = "grid_offset_y"
        const val U_GRID_SIZE = "grid_size"
        const val U_GRID_POS = "grid_pos"
        const val U_GRID_DIV_COLOR = "grid_div_color"
        const val U_GRID_MAJOR_COLOR = "grid_major_color"
        const val U_CAMERA_POS = "camera_pos"
    }
}
