/*
 * Describes a mesh whose layout holds only positions, then hands four Float3 points, packed by
 * pack3, to its bufferData at index 0; create returns nothing.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float3

class Quad {
    companion object {
        fun create(center: Float3, scale: Float3) {
            val mesh = Mesh.Builder()
                    .layout(
                            bufferLayout {
                                position()
                            },
                    )
                    // 5 = GL_TRIANGLE_STRIP
                    .primitive(5)
                    .build()


            // Four points make one quad in a triangle strip: two triangles sharing an edge.
            val points = listOf(
                    Float3(),
                    Float3(),
                    Float3(),
                    Float3(),
            )

            mesh.bufferData(0, points.pack3())
        }
    }
}
