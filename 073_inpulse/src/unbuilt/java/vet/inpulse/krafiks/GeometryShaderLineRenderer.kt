/*
 * Buffers the 2D points of one polyline on the CPU and draws them in one call as a line strip.
 * Callers start a line, push points, then flush. Flush uploads the buffered floats, sets the
 * width, colour, viewport-size and anti-aliasing uniforms and the camera's view-projection matrix,
 * renders, and empties the buffer.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4

class GeometryShaderLineRenderer  {

    companion object {
        const val useGeomShader = true

        const val UNIFORM_LINE_WIDTH = "u_line_width"
        const val UNIFORM_COLOR = "u_line_color"
        const val UNIFORM_VIEWPORT_SIZE = "u_viewport_size"
        const val UNIFORM_AA_RADIUS = "u_aa_radius"
    }

    val shader = shaderFromResource("/line_shader.vert", "/line_shader.frag", "/line_shader.geom")
    val mesh: Mesh

    /**
     * Floats per point, x then y, so point n sits at indices 2n and 2n+1.
     */
    val lineBufferStride = 2
    var lineCpuBuffer = FloatArray(1024)
    var lineCpuBufferLength = 0

    var lineWidth = 1f
    var aaRadius = 1f
    var lineColor = Float4(0f, 0f, 0f, 1f)

    init {
        val builder = Mesh.Builder().layout(bufferLayout { position() } )
        mesh = builder.primitive(GL_LINE_STRIP).build()
    }

    fun startLine() {
        lineCpuBufferLength = 0
    }

    /**
     * The z component is dropped; only x and y are buffered.
     */
    fun pushPoint(point: Float3) { // ignore system depth
        ensureSize()
        lineCpuBuffer[lineCpuBufferLength + 0] = point.x
        lineCpuBuffer[lineCpuBufferLength + 1] = point.y
        lineCpuBufferLength += lineBufferStride
    }


    fun pushPoint(x: Float, y: Float) {
        ensureSize()
        lineCpuBuffer[lineCpuBufferLength + 0] = x
        lineCpuBuffer[lineCpuBufferLength + 1] = y
        lineCpuBufferLength += lineBufferStride
    }

    private fun ensureSize() {
        // Doubles the array when the next point would reach its end, so one slot always stays
        // spare; e.g. size 1024 at length 1022 grows to 2048 before the write.
        if (lineCpuBuffer.size <= lineCpuBufferLength + lineBufferStride) {
            val newBuffer = FloatArray(lineCpuBuffer.size * 2)
            lineCpuBuffer.copyInto(newBuffer)
            lineCpuBuffer = newBuffer
        }
    }

    fun flush(camera: Camera, width: Int, height: Int) {
        // With no points since the last start or flush, nothing is uploaded or drawn.
        if(lineCpuBufferLength <= 0) return
        mesh.bufferSubData(0, lineCpuBuffer, 0, lineCpuBufferLength)


        shader.bind()
        val lineWidthLocation = shader.allUniforms[UNIFORM_LINE_WIDTH] as Int
        shader.setUniformFloat(lineWidthLocation, lineWidth)
        val lineColorUniform = shader.allUniforms[UNIFORM_COLOR] as Int
        shader.setUniformFloat4(lineColorUniform, lineColor)
        val viewportSizeUniform = shader.allUniforms[UNIFORM_VIEWPORT_SIZE] as Int
        shader.setUniformFloat2(viewportSizeUniform, Float2(width.toFloat(), height.toFloat()))
        val aaRadiusUniform = shader.allUniforms[UNIFORM_AA_RADIUS] as Int
        shader.setUniformFloat2(aaRadiusUniform, Float2(aaRadius, aaRadius))

        shader.setMvpMatrix(camera.vp)

        mesh.bind(shader)
        // Vertex count is floats divided by stride, e.g. 10 floats draw 5 points.
        mesh.render(0, lineCpuBufferLength/lineBufferStride)
        // Clearing here lets the next line be pushed without calling startLine.
        lineCpuBufferLength = 0
    }
}
