/*
 * Builds a filled area under a curve. Each added point stores two vertices in lineData, one at
 * (x,0,0) on the axis and one at (x,y,0), so a triangle strip over them fills the space between
 * the x axis and the line. render uploads the used part of the array and draws it with a gradient
 * shader, passing the min/max colors and values as uniforms. reset only rewinds the count, so the
 * array is reused without being reallocated.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4

class FilledLineRenderer : LineRenderer {

    val shader = shaderFromResource("/gradient_shader.vert", "/simple_shader.frag")
    val mesh =
        Mesh
            .Builder()
            .layout(bufferLayout { position() })
            .primitive(GL_TRIANGLE_STRIP)
            .build()

    var lineData = FloatArray(1024)
    /**
     * Counts floats written, not points. Each vertex takes three floats and each addPoint writes
     * two vertices, so one addPoint adds 6.
     */
    var points = 0

    override var lineColorMin = Float4(0.0f, 0.0f, 0.0f, 1.0f)
    override var lineValueMin = 0.0f
    override var lineColorMax = Float4(0.0f, 0.0f, 0.0f, 1.0f)
    override var lineValueMax = 1.0f
    override var lineThickness = 1f

    override fun render(camera: Camera, model: Mat4, strip: Boolean, cap: Boolean) {
        // Nine floats are three vertices, the least that forms one triangle. After a single
        // addPoint (points=6), nothing is drawn.
        if (points < 3 * 3) return // need 3 points at least to draw a triangle
        mesh.bufferSubData(0, lineData, 0, points, 0)
        shader.use {
            mesh.use(shader) {
                val MVP = camera.vp.toM4() * model.toM4()
                shader.mvpMatrix = MVP
                shader.setUniformFloat4(shader.allUniforms[U_COLOR_MIN], lineColorMin)
                shader.setUniformFloat(shader.allUniforms[U_VALUE_MIN], lineValueMin)
                shader.setUniformFloat4(shader.allUniforms[U_COLOR_MAX], lineColorMax)
                shader.setUniformFloat(shader.allUniforms[U_VALUE_MAX], lineValueMax)

                // The count is in vertices. Two addPoint calls give 12 floats, which is 4
                // vertices, which the strip turns into 2 triangles.
                mesh.render(
                    count = points / 3,
                )
            }
        }
    }

    override fun release() {
        shader.release()
        mesh.release()
    }

    private fun resizeIfNeeded(toAdd: Int) {
        if (points + toAdd > lineData.size) {
            // Doubles the capacity, or grows to exactly the needed size if doubling is not enough.
            // With size 1024 and points 1020, adding 6 needs 1026, so the array grows to 2048.
            val newSize = (lineData.size * 2).coerceAtLeast(points + toAdd)
            lineData = lineData.copyOf(newSize)
        }
    }

    override fun addPoint(x: Float, y: Float) {
        resizeIfNeeded(2 * 3)
        lineData[points + 0] = x
        lineData[points + 1] = 0.0f
        lineData[points + 2] = 0.0f
        lineData[points + 3] = x
        lineData[points + 4] = y
        lineData[points + 5] = 0.0f
        points += 2 * 3
    }

    override fun reset() {
        points = 0
    }

    companion object {
        const val U_COLOR_MIN = "u_color_min"
        const val U_VALUE_MIN = "u_value_min"
        const val U_COLOR_MAX = "u_color_max"
        const val U_VALUE_MAX = "u_value_max"
    }
}
