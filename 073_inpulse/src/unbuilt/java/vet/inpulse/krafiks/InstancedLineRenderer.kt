/*
 * Draws 2D polylines by instancing. One template mesh holds a segment body and rounded end caps,
 * and each instance stretches it between a point A and a point B. Points are appended to parallel
 * X and Y arrays that grow on demand. Render uploads these arrays into buffers 1 and 2 and binds
 * them as per-instance attributes. It then sets the matrix, width, resolution and colour/value
 * uniforms and draws. Callers add points, render, and reset before the next line.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

class InstancedLineRenderer: LineRenderer {

    companion object {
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

    }

    val shader = shaderFromResource("/inst_line_shader.vert", "/simple_shader.frag")

    val mesh: Mesh

    var lineDataX = FloatArray(1024)
    var lineDataY = FloatArray(1024)

    var points: Int = 0

    override var lineValueMin = 0.0f
    override var lineValueMax = 1f
    override var lineColorMin = Float4(0f, 0f, 0f, 1f)
    override var lineColorMax = Float4(0f, 0f, 0f, 1f)
    override var lineThickness = 2f

    /**
     * Fans triangles around centerIndex over the rim vertices centerIndex+1 to
     * centerIndex+resolution-1. Two more triangles close the fan onto the quad corners topIndex
     * and bottomIndex. For resolution 5 that makes 3+2 triangles, or 15 indices. reverseOrder
     * swaps the last two indices of each triangle, flipping the winding for the mirrored cap.
     */
    fun generateIndexData(
        resolution: Int,
        centerIndex: Int,
        topIndex: Int,
        bottomIndex: Int,
        reverseOrder: Boolean
    ): ShortArray {
        val result = ShortArray(3 * (resolution - 2))
        for (i in 0 until resolution - 2) {
            val idx = 3 * i
            result[idx + 0] = centerIndex.toShort()
            if (!reverseOrder) {
                result[idx + 1] = (centerIndex + i + 1).toShort()
                result[idx + 2] = (centerIndex + i + 2).toShort()
            } else {
                result[idx + 1] = (centerIndex + i + 2).toShort()
                result[idx + 2] = (centerIndex + i + 1).toShort()
            }
        }
        val top =
            if (!reverseOrder) shortArrayOf(centerIndex.toShort(), topIndex.toShort(), (centerIndex + 1).toShort())
            else shortArrayOf(centerIndex.toShort(), (centerIndex + 1).toShort(), topIndex.toShort())

        val bottom =
            if (!reverseOrder) shortArrayOf(
                centerIndex.toShort(),
                (centerIndex + resolution - 1).toShort(),
                bottomIndex.toShort()
            )
            else shortArrayOf(
                centerIndex.toShort(),
                bottomIndex.toShort(),
                (centerIndex + resolution - 1).toShort()
            )

        return top + result + bottom
    }

    fun generateVertexData(): Pair<FloatArray, ShortArray> {

        val resolution = 5
        // Both ends of each half circle reuse quad corners, so each rim has 4 vertices of 3
        // floats, giving 12 floats.
        val arraySize = (resolution - 1) * 3
        val vertL = FloatArray(arraySize)
        val vertR = FloatArray(arraySize)

        val step = PI.toFloat() / resolution
        val startingAngle = PI.toFloat() / 2f


        // Angles π/2 + i·π/5 give 0.7π, 0.9π, 1.1π and 1.3π, tracing a left half circle of radius
        // 0.5 from top to bottom. The right rim negates x and sets z to 1.
        for (i in 1 until resolution) {
            val componentLx = 0.5F * cos(startingAngle + step * i)
            val componentLy = 0.5F * sin(startingAngle + step * i)
            val componentRx = 0.5F * cos(startingAngle + step * i)
            val componentRy = 0.5F * sin(startingAngle + step * i)

            val index = (i - 1) * 3

            vertL[index + 0] = componentLx
            vertL[index + 1] = componentLy
            vertL[index + 2] = 0.0f

            vertR[index + 0] = -componentRx
            vertR[index + 1] = componentRy
            vertR[index + 2] = 1.0f
        }

        val centerL = FloatArray(3)
        val centerR = FloatArray(3)
        centerR[2] = 1f
        // Corners are 0 (y -0.5, z 0), 1 (y -0.5, z 1), 2 (y 0.5, z 1) and 3 (y 0.5, z 0). The cap
        // radius of 0.5 equals this half-height, so the caps meet these corners.
        val quad = floatArrayOf(
            0f, -0.5f, 0f,
            0f, -0.5f, 1f,
            0f, 0.5f, 1f,
            0f, 0.5f, 0f
        )
        val vertices = quad + centerL + vertL + centerR + vertR


        val quadIdx = shortArrayOf(0, 1, 2, 0, 2, 3)
        val leftIdx = generateIndexData(resolution, 4, 3, 0, false)
        // The left centre is vertex 4 and the right centre is (12+3+12)/3 = 9. The left fan closes
        // onto corners 3 and 0, the right fan onto 2 and 1. Indices total 6+15+15, and the quad's
        // 6 come first.
        val rightIdx = generateIndexData(resolution, (quad.size + centerL.size + vertL.size) / 3, 2, 1, true)
        val indices = quadIdx + leftIdx + rightIdx

        return vertices to indices
    }

    init {
        val (v, i) = generateVertexData()
        // Buffer 0 holds the fixed template; buffers 1 and 2 get point x and y on each render.
        mesh = Mesh.Builder()
            .layout(
                bufferLayout { position() },
                bufferLayout { positionX() },
                bufferLayout { positionY() })
            .primitive(GL_TRIANGLES)
            .withIndices()
            .build()
            .bufferData(0, v, usage = GL_DYNAMIC_DRAW)
            .indexData(i)

    }

    override fun render(camera: Camera, model: Mat4, strip: Boolean, cap: Boolean) {

        if (points < 2)
            return

        mesh.bufferSubData(1, lineDataX, 0, points, 0)
        mesh.bufferSubData(2, lineDataY, 0, points, 0)

        shader.bind()
        mesh.bind(shader)

        // This is the byte stride between instances. At 0 the floats count as tightly packed, so
        // each strip instance advances one point and B (offset 4) is the next point. At 8,
        // instances take the pairs (0,1), (2,3) as separate segments.
        val stride =  if(strip) {
            0
        } else {
            8
        }

        mesh.bindBuffer(1)
        val pos_a_x_handle = shader.allAttributes[ATTR_POS_A_X] as Int
        glEnableVertexAttribArray(pos_a_x_handle)
        glVertexAttribPointer(pos_a_x_handle, 1, GL_FLOAT, false, stride, 0)
        glVertexAttribDivisor(pos_a_x_handle, 1)
        val pos_b_x_hande = shader.allAttributes[ATTR_POS_B_X] as Int
        glEnableVertexAttribArray(pos_b_x_hande)
        glVertexAttribPointer(pos_b_x_hande, 1, GL_FLOAT, false, stride, 4)
        glVertexAttribDivisor(pos_b_x_hande, 1)

        mesh.bindBuffer(2)
        val pos_y_a_handle = shader.allAttributes[ATTR_POS_A_Y] as Int
        glEnableVertexAttribArray(pos_y_a_handle)
        glVertexAttribPointer(pos_y_a_handle, 1, GL_FLOAT, false, stride, 0)
        glVertexAttribDivisor(pos_y_a_handle, 1)
        val pos_y_b_handle = shader.allAttributes[ATTR_POS_B_Y] as Int
        glEnableVertexAttribArray(pos_y_b_handle)
        glVertexAttribPointer(pos_y_b_handle, 1, GL_FLOAT, false, stride, 4)
        glVertexAttribDivisor(pos_y_b_handle, 1)

        shader.setMvpMatrix(camera.vp * model)

        shader.setUniformFloat(shader.allUniforms[U_WIDTH] as Int, lineThickness)
        shader.setUniformFloat2(
            shader.allUniforms[U_RESOLUTION] as Int,
            Float2(
                camera.width.toFloat(),
                camera.height.toFloat()
            )
        )

        shader.setUniformFloat4(shader.allUniforms[U_COLOR_MIN] as Int, lineColorMin)
        shader.setUniformFloat(shader.allUniforms[U_VALUE_MIN] as Int, lineValueMin)

        shader.setUniformFloat4(shader.allUniforms[U_COLOR_MAX] as Int, lineColorMax)
        shader.setUniformFloat(shader.allUniforms[U_VALUE_MAX] as Int, lineValueMax)

        // 5 points give 4 strip segments or 2 paired ones; in pair mode an odd last point is
        // dropped.
        val instances = if (strip) points - 1 else points / 2

        // Without caps, only the first 6 indices, the quad body, are drawn.
        val count = if(cap) {
            mesh.numVertices()
        } else {
            6
        }
        mesh.renderInstanced(0, count , instances)

        // Divisors belong to the attribute slots, so resetting them stops later draws on these
        // slots from stepping per instance.
        glVertexAttribDivisor(pos_a_x_handle, 0)
        glVertexAttribDivisor(pos_b_x_hande, 0)
        glVertexAttribDivisor(pos_y_a_handle, 0)
        glVertexAttribDivisor(pos_y_b_handle, 0)
        mesh.unbind()
        shader.unbind()
    }

    private fun resizeIfNeeded(toAdd: Int) {
        val currentSize = lineDataX.size

        // The larger of double the size and the needed size: 1024 entries holding 1024 points,
        // plus 1, become 2048.
        val newSize = (currentSize * 2).coerceAtLeast(points + toAdd)
        // This passes whenever no growth is needed; otherwise growth to a million entries or more
        // is refused.
        require(points + toAdd <= currentSize || newSize < 1_000_000) {
            "requested size too big: $newSize" }
        try {
            // X and Y are resized together, so a point index always addresses both arrays alike.
            if(points + toAdd > lineDataX.size) {
                lineDataX = lineDataX.copyOf(newSize)
                lineDataY = lineDataY.copyOf(newSize)
            }
        } catch (e: Exception) {
            throw RuntimeException("currentSize=${lineDataX.size}. newSize=$newSize", e)
        }
    }

    override fun addPoint(x: Float, y: Float) {
        resizeIfNeeded(1)
        this.lineDataX[points] = x
        this.lineDataY[points] = y
        points++
    }

    fun addPoints(xs: FloatArray, offsetX: Int, ys: FloatArray, offsetY: Int, length: Int) {
        resizeIfNeeded(length)
        // Copies length values from each source at its own offset, placing them after the current
        // points.
        xs.copyInto(lineDataX, points, offsetX, offsetX + length)
        ys.copyInto(lineDataY, points, offsetY, offsetY + length)
        points += length
    }
    override fun reset() {
        points = 0
    }

    override fun release() {
        shader.release()
        mesh.release()
    }

}
