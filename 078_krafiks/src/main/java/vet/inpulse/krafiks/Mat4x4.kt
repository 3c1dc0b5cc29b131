/*
 * Wraps exactly 16 floats in a value class. Its private constructor is reached only through
 * identity, from and copy, and init rejects any other length.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Mat4

@JvmInline
value class Mat4x4 private constructor(val data: FloatArray) {
    init {
        require(data.size == 16)
    }

    /**
     * Copies the array so the two matrices never share storage.
     */
    fun copy() = Mat4x4(data.copyOf())

    companion object {
        fun identity() = Mat4x4(
            FloatArray(16) {
                // Indices 0, 5, 10 and 15 are the diagonal of a 4x4 layout in either major order.
                if (it == 0 || it == 5 || it == 10 || it == 15) {
                    1f
                } else {
                    0f
                }
            }
        )

        fun from(m: Mat4): Mat4x4 = Mat4x4(
            floatArrayOf(
                m[0][0], m[0][1], m[0][2], m[0][3],
                m[1][0], m[1][1], m[1][2], m[1][3],
                m[2][0], m[2][1], m[2][2], m[2][3],
                m[3][0], m[3][1], m[3][2], m[3][3]

            )
        )
    }
}
