/*
 * Helpers over the kotlin-math types: builders for rotation, translation and scale matrices,
 * position and color vectors, packing of vector lists into flat FloatArrays, and a clamped 2D
 * lerp.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.rotation
import kotlin.math.PI

const val PIf: Float = PI.toFloat()

/**
 * Per-axis angles map onto the library's parameters, so z becomes yaw, y pitch and x roll.
 */
fun rotation(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f): Mat4 = rotation(yaw = z, pitch = y, roll = x)

fun translation(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f): Mat4 {
        // Column w holds the translation, so vectors with w = 1 move by (x, y, z) and those with w
        // = 0 do not.
        return Mat4.identity().apply {
            w.x = x
            w.y = y
            w.z = z
        }
    }

fun position(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f): Float4 = Float4(x, y, z, 1f)

fun pos3(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f): Float3 = Float3(x, y, z)

fun color(
    r: Float = 0f,
    g: Float = 0f,
    b: Float = 0f,
    a: Float = 1f): Float4 = Float4(r, g, b, a)

/**
 * The same factor on all three diagonal entries gives a uniform scale.
 */
fun scale(scale: Float): Mat4 {
    return Mat4.identity().apply {
        set(0, 0, scale)
        set(1, 1, scale)
        set(2, 2, scale)
    }
}

fun scale(
    x: Float = 1f,
    y: Float = 1f,
    z: Float = 1f): Mat4 {
        return Mat4.identity().apply {
            set(0, 0, x)
            set(1, 1, y)
            set(2, 2, z)
        }
    }

fun translationAndScale(
    x: Float = 0f,
    y: Float = 0f,
    z: Float = 0f,
    xs: Float = 1f,
    ys: Float = 1f,
    zs: Float = 1f): Mat4 {
        // Scale sits on the diagonal and translation in column w, so the result equals translation
        // × scale: vertices are scaled first, then moved.
        return Mat4.identity().apply {
            w.x = x
            w.y = y
            w.z = z
            set(0, 0, xs)
            set(1, 1, ys)
            set(2, 2, zs)
        }
    }


fun List<Float4>.pack4(): FloatArray {
    // Each vector takes four consecutive floats. For example, two vectors give eight floats, with
    // the second starting at index 4.
    val buffer = FloatArray(size * 4)
    this.forEachIndexed { i, vec ->
        vec.toFloatArray().copyInto(buffer, i * 4)
    }
    return buffer
}


fun List<Float3>.pack3(): FloatArray {
    val buffer = FloatArray(size * 3)
    this.forEachIndexed { i, vec ->
        vec.toFloatArray().copyInto(buffer, i * 3)
    }
    return buffer
}


/**
 * Widens each Float3 with the given w, which defaults to 1 so the vectors act as positions.
 */
fun List<Float3>.pack4(w: Float = 1f): FloatArray {
    val buffer = FloatArray(size * 4)
    this.forEachIndexed { i, vec ->
        buffer[i * 4 + 0] = vec.x
        buffer[i * 4 + 1] = vec.y
        buffer[i * 4 + 2] = vec.z
        buffer[i * 4 + 3] = w
    }
    return buffer
}

fun Float3.toFloat4(w: Float): Float4 = Float4(x, y, z, w)

fun Float2.lerp(other: Float2, t: Float): Float2 {
    // t is clamped, so values outside [0, 1] return an endpoint. For example, t = 0.5 between (0,
    // 0) and (2, 4) gives (1, 2).
    val realT = t.coerceIn(0f, 1f)
    return Float2(
        x = x + (other.x - x) * realT,
        y = y + (other.y - y) * realT,
    )
}
