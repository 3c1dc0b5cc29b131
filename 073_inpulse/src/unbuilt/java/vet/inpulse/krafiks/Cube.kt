/*
 * Builds a unit cube centered on the origin. Its eight corner positions and per-corner colors go
 * into two separate vertex buffers. Thirty-six short indices form twelve triangles, two per face,
 * and the given shader becomes its material.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float3

class Cube(shader: Shader) : Entity() {

    init {
        // a cube with separate position/color buffers and 8 vertices, 36 indices
        val vertices = listOf(
            Float3(-0.5f, -0.5f, -0.5f),
            Float3(0.5f, -0.5f, -0.5f),
            Float3(0.5f, 0.5f, -0.5f),
            Float3(-0.5f, 0.5f, -0.5f),
            Float3(-0.5f, -0.5f, 0.5f),
            Float3(0.5f, -0.5f, 0.5f),
            Float3(0.5f, 0.5f, 0.5f),
            Float3(-0.5f, 0.5f, 0.5f),
        )
        val colors = listOf(
            Float3(1f, 1f, 0f),
            Float3(0f, 1f, 1f),
            Float3(0f, 1f, 1f),
            Float3(1f, 1f, 0f),
            Float3(1f, 0f, 0f),
            Float3(0f, 0f, 1f),
            Float3(0f, 0f, 1f),
            Float3(1f, 0f, 0f),
        )
        // Each face is two triangles sharing a diagonal; e.g. the back quad 0-1-2-3 splits along
        // edge 1-3 into 0,1,3 and 3,1,2.
        val indices = shortArrayOf(
            0,1,3, 3,1,2, // back -z
            1,5,2, 2,5,6, // right +x
            5,4,6, 6,4,7, // front +z
            4,0,7, 7,0,3, // left -x
            3,2,7, 7,2,6, // top +y
            4,5,0, 0,5,1, // bottom -y
        )
        // Layout order fixes the buffer slots: positions are uploaded to slot 0 and colors to slot
        // 1, matching the two bufferLayout blocks.
        mesh = MeshComponent(
            Mesh.Builder()
                .primitive(4) // GL_TRIANGLES
                .layout(
                    bufferLayout {
                        position()
                    },
                    bufferLayout {
                        color()
                    }
                )
                .withIndices()
                .build()
                .bufferData(0, vertices.pack3())
                .bufferData(1, colors.pack4())
                .indexData(indices)
        )
        material = MaterialComponent(shader)
    }

}
