/*
 * Wraps a 16-float array as a 4×4 matrix stored row by row, and times multiplies it with a MyVec4
 * column vector as M·v. The companion builders fill a zero or identity matrix with rotation,
 * translation or scale entries. The wrapped array is the one passed in, so set writes through to
 * it.
 */
package vet.inpulse.krafiks

import kotlin.math.cos
import kotlin.math.sin

@JvmInline
value class MyMat4(val storage: FloatArray) {
    constructor() : this(FloatArray(16))

    init {
        // Any other length throws IllegalArgumentException, so times can read fixed offsets up to
        // 15.
        require(storage.size == 16)
    }

    // Element (column, row) is stored at row * 4 + column.
    operator fun get(column: Int, row: Int): Float {
        return storage[(row * 4) + column]
    }

    operator fun set(column: Int, row: Int, value: Float) {
        storage[(row * 4) + column] = value
    }

    operator fun times(vec: MyVec4): MyVec4 {
        val result = FloatArray(4)
        for (i in 0..3) {
            val m = i * 4
            // Row i dotted with vec: translation(1, 2, 3) times pos() gives row 0 = 1·0 + 1·1 = 1,
            // and the result is (1, 2, 3, 1).
            result[i] = (storage[m + 0] * vec.vec[0]) + (storage[m + 1] * vec.vec[1]) + (storage[m + 2] * vec.vec[2]) + (storage[m + 3] * vec.vec[3])
        }
        return MyVec4(result)
    }


    companion object {
        fun identity(): MyMat4 {
            return MyMat4().also {
                it[0, 0] = 1.0f
                it[1, 1] = 1.0f
                it[2, 2] = 1.0f
                it[3, 3] = 1.0f
            }
        }

        /**
         * Radian angles composed as Rz·Ry·Rx, so x turns first; z = π/2 makes column 0 (0, 1, 0),
         * mapping the x axis onto y.
         */
        fun rotation(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): MyMat4 {
            val sinAlpha = sin(z)
            val cosAlpha = cos(z)

            val sinBeta = sin(y)
            val cosBeta = cos(y)

            val sinGamma = sin(x)
            val cosGamma = cos(x)

            val mat = MyMat4()

            mat[0, 0] = (cosAlpha * cosBeta)
            mat[0, 1] = (sinAlpha * cosBeta)
            mat[0, 2] = (-sinBeta)
            mat[1, 0] = (cosAlpha * sinBeta * sinGamma) - (sinAlpha * cosGamma)
            mat[1, 1] = (sinAlpha * sinBeta * sinGamma) + (cosAlpha * cosGamma)
            mat[1, 2] = (cosBeta * sinGamma)
            mat[2, 0] = (cosAlpha * sinBeta * cosGamma) + (sinAlpha * sinGamma)
            mat[2, 1] = (sinAlpha * sinBeta * cosGamma) - (cosAlpha * sinGamma)
            mat[2, 2] = (cosBeta * cosGamma)
            mat[3, 3] = 1.0f

            return mat
        }

        fun translation(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): MyMat4 = identity().also {
            // Column 3 holds the offset, so only points with w 1 move.
            it[3, 0] = x
            it[3, 1] = y
            it[3, 2] = z
        }

        /**
         * An omitted axis defaults to 0 and is flattened.
         */
        fun scale(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): MyMat4 = identity().also {
            it[0, 0] = x
            it[1, 1] = y
            it[2, 2] = z
        }
    }
}
