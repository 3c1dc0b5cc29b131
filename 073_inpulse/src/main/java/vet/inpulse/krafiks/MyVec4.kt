/*
 * Wraps a 4-float array as a vector whose slots are read through the x/y/z/w, r/g/b/a or u/v
 * aliases, so slot 0 is x, r and u at once. plus and minus return a fresh vector, while plusAssign
 * and minusAssign write into this vector's own array. The wrapped array is the one passed in, not
 * a copy.
 */
package vet.inpulse.krafiks

import kotlin.math.sqrt

@JvmInline
value class MyVec4(val vec: FloatArray) {
    constructor() : this(FloatArray(4))

    init {
        // Other lengths throw IllegalArgumentException; the code below uses fixed indices 0 to 3.
        require(vec.size == 4)
    }

    var x: Float
        get() = vec[0]
        set(value) = run { vec[0] = value }

    var y: Float
        get() = vec[1]
        set(value) = run { vec[1] = value }

    var z: Float
        get() = vec[2]
        set(value) = run { vec[2] = value }

    var w: Float
        get() = vec[3]
        set(value) = run { vec[3] = value }

    var r: Float
        get() = vec[0]
        set(value) = run { vec[0] = value }
    var g: Float
        get() = vec[1]
        set(value) = run { vec[1] = value }
    var b: Float
        get() = vec[2]
        set(value) = run { vec[2] = value }
    var a: Float
        get() = vec[3]
        set(value) = run { vec[3] = value }

    var u: Float
        get() = vec[0]
        set(value) = run { vec[0] = value }
    var v: Float
        get() = vec[1]
        set(value) = run { vec[1] = value }

    operator fun get(index: Int): Float {
        // An index outside 0..3 throws ArrayIndexOutOfBoundsException.
        return vec[index]
    }

    /**
     * With both plus and plusAssign defined, a += b compiles only when a is a val; for a var
     * Kotlin reports the operator as ambiguous.
     */
    operator fun plusAssign(other: MyVec4) {
        vec[0] += other.vec[0]
        vec[1] += other.vec[1]
        vec[2] += other.vec[2]
        vec[3] += other.vec[3]
    }

    operator fun plus(other: MyVec4): MyVec4 {
        return MyVec4().also {
            it.vec[0] = vec[0] + other.vec[0]
            it.vec[1] = vec[1] + other.vec[1]
            it.vec[2] = vec[2] + other.vec[2]
            it.vec[3] = vec[3] + other.vec[3]
        }
    }

    operator fun minus(other: MyVec4): MyVec4 {
        return MyVec4().also {
            it.vec[0] = vec[0] - other.vec[0]
            it.vec[1] = vec[1] - other.vec[1]
            it.vec[2] = vec[2] - other.vec[2]
            it.vec[3] = vec[3] - other.vec[3]
        }
    }

    operator fun minusAssign(other: MyVec4) {
        vec[0] -= other.vec[0]
        vec[1] -= other.vec[1]
        vec[2] -= other.vec[2]
        vec[3] -= other.vec[3]
    }

    fun mag(): Float {
        // Includes w, so pos(3, 4) gives sqrt(9 + 16 + 1) ≈ 5.10 rather than 5.
        return sqrt(0.0f + (vec[0] * vec[0]) + (vec[1] * vec[1]) + (vec[2] * vec[2]) +  (vec[3] * vec[3]))
    }

    fun dot(other: MyVec4): Float {
        // All four components count, so two pos() points pick up 1 from w·w: pos(1, 0, 0)·pos(0,
        // 1, 0) = 1.
        return 0.0f + (vec[0] * other.vec[0]) + (vec[1] * other.vec[1]) + (vec[2] * other.vec[2]) + (vec[3] * other.vec[3])
    }

    fun cross(other: MyVec4): MyVec4 {
        // u × v = (uy*vz - uz*vy, uz*vx - ux*vz, ux*vy - uy*vx)
        val result = MyVec4()

        // Only x, y and z take part and w of the result stays 0; pos(1, 0, 0) × pos(0, 1, 0) gives
        // (0, 0, 1, 0).
        result.vec[0] = (y * other.z) - (z * other.y)
        result.vec[1] = (z * other.x) - (x * other.z)
        result.vec[2] = (x * other.y) - (y * other.x)

        return result
    }

    companion object {
        /**
         * Sets w to 1 so a translation matrix moves the point; MyVec4() leaves w at 0.
         */
        fun pos(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): MyVec4 {
            return MyVec4().also {
                it.x = x
                it.y = y
                it.z = z
                it.w = 1.0f
            }
        }
    }
}
