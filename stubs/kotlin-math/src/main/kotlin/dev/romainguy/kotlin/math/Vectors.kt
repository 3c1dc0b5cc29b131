// Stand-in for the vector types of dev.romainguy:kotlin-math, which is not served on Maven Central.
// Only the members the chart code calls, written from those calls.
package dev.romainguy.kotlin.math

data class Float2(var x: Float = 0f, var y: Float = 0f) {
    operator fun plus(v: Float2) = Float2(x + v.x, y + v.y)
    operator fun minus(v: Float2) = Float2(x - v.x, y - v.y)
    operator fun times(s: Float) = Float2(x * s, y * s)
    fun toFloatArray() = floatArrayOf(x, y)
}

data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Float3) = Float3(x - v.x, y - v.y, z - v.z)
    operator fun times(s: Float) = Float3(x * s, y * s, z * s)
    operator fun unaryMinus() = Float3(-x, -y, -z)
    fun toFloatArray() = floatArrayOf(x, y, z)
}

data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f) {
    /**
     * An index outside 0..3 throws IndexOutOfBoundsException here and in set, where kotlin-math
     * throws IllegalArgumentException.
     */
    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IndexOutOfBoundsException("index $index not in 0..3")
    }

    operator fun set(index: Int, value: Float) {
        when (index) {
            0 -> x = value
            1 -> y = value
            2 -> z = value
            3 -> w = value
            else -> throw IndexOutOfBoundsException("index $index not in 0..3")
        }
    }

    operator fun plus(v: Float4) = Float4(x + v.x, y + v.y, z + v.z, w + v.w)
    operator fun minus(v: Float4) = Float4(x - v.x, y - v.y, z - v.z, w - v.w)
    operator fun times(s: Float) = Float4(x * s, y * s, z * s, w * s)
    fun toFloatArray() = floatArrayOf(x, y, z, w)
}

fun dot(a: Float3, b: Float3): Float = a.x * b.x + a.y * b.y + a.z * b.z

fun cross(a: Float3, b: Float3) = Float3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x)

fun length(v: Float3): Float = kotlin.math.sqrt(dot(v, v))

fun normalize(v: Float3): Float3 = v * (1f / length(v))
