// Stand-in for the 4x4 matrix of dev.romainguy:kotlin-math, which is not served on Maven Central.
// Only the members the chart code calls, written from those calls. The matrix is kept as four
// column vectors (x, y, z, w), so m[c][r] and m[c, r] address column c, row r, and the
// translation sits in column w, as the callers expect (translation() writes w.x, w.y, w.z).
package dev.romainguy.kotlin.math

import kotlin.math.cos
import kotlin.math.sin

data class Mat4(
    var x: Float4 = Float4(x = 1f),
    var y: Float4 = Float4(y = 1f),
    var z: Float4 = Float4(z = 1f),
    var w: Float4 = Float4(w = 1f),
) {
    operator fun get(column: Int): Float4 = when (column) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IndexOutOfBoundsException("column $column not in 0..3")
    }

    operator fun get(column: Int, row: Int): Float = get(column)[row]

    operator fun set(column: Int, row: Int, value: Float) {
        get(column)[row] = value
    }

    operator fun times(v: Float4) = Float4(
        x.x * v.x + y.x * v.y + z.x * v.z + w.x * v.w,
        x.y * v.x + y.y * v.y + z.y * v.z + w.y * v.w,
        x.z * v.x + y.z * v.y + z.z * v.z + w.z * v.w,
        x.w * v.x + y.w * v.y + z.w * v.z + w.w * v.w,
    )

    operator fun times(m: Mat4) = Mat4(this * m.x, this * m.y, this * m.z, this * m.w)

    /**
     * Column after column, the order OpenGL and WGSL read a matrix in; [of] takes the same order.
     */
    fun toFloatArray() = floatArrayOf(
        x.x, x.y, x.z, x.w,
        y.x, y.y, y.z, y.w,
        z.x, z.y, z.z, z.w,
        w.x, w.y, w.z, w.w,
    )

    companion object {
        fun identity() = Mat4()

        /** Builds a matrix from 16 values given column after column, as [toFloatArray] returns them. */
        fun of(vararg a: Float): Mat4 {
            require(a.size >= 16) { "Mat4.of needs 16 values, got ${a.size}" }
            return Mat4(
                Float4(a[0], a[1], a[2], a[3]),
                Float4(a[4], a[5], a[6], a[7]),
                Float4(a[8], a[9], a[10], a[11]),
                Float4(a[12], a[13], a[14], a[15]),
            )
        }
    }
}

/** Orthographic projection mapping the box [l, r] x [b, t] x [-n, -f] onto the -1..1 cube. */
fun ortho(l: Float, r: Float, b: Float, t: Float, n: Float, f: Float) = Mat4(
    Float4(x = 2f / (r - l)),
    Float4(y = 2f / (t - b)),
    Float4(z = -2f / (f - n)),
    Float4(-(r + l) / (r - l), -(t + b) / (t - b), -(f + n) / (f - n), 1f),
)

/**
 * View matrix (world to camera) of a camera at [eye] looking at [target], with [up] as its upper
 * direction: the camera looks down its -z axis.
 */
fun lookAt(eye: Float3, target: Float3, up: Float3 = Float3(z = 1f)): Mat4 {
    val f = normalize(target - eye)
    val s = normalize(cross(f, up))
    val u = cross(s, f)
    return Mat4(
        Float4(s.x, u.x, -f.x, 0f),
        Float4(s.y, u.y, -f.y, 0f),
        Float4(s.z, u.z, -f.z, 0f),
        Float4(-dot(s, eye), -dot(u, eye), dot(f, eye), 1f),
    )
}

/** Rotation by [roll] about x, then [pitch] about y, then [yaw] about z (angles in radians). */
fun rotation(yaw: Float = 0f, pitch: Float = 0f, roll: Float = 0f): Mat4 {
    val ca = cos(yaw)
    val sa = sin(yaw)
    val cb = cos(pitch)
    val sb = sin(pitch)
    val cg = cos(roll)
    val sg = sin(roll)
    return Mat4(
        Float4(ca * cb, sa * cb, -sb, 0f),
        Float4(ca * sb * sg - sa * cg, sa * sb * sg + ca * cg, cb * sg, 0f),
        Float4(ca * sb * cg + sa * sg, sa * sb * cg - ca * sg, cb * cg, 0f),
        Float4(0f, 0f, 0f, 1f),
    )
}

fun transpose(m: Mat4) = Mat4(
    Float4(m.x.x, m.y.x, m.z.x, m.w.x),
    Float4(m.x.y, m.y.y, m.z.y, m.w.y),
    Float4(m.x.z, m.y.z, m.z.z, m.w.z),
    Float4(m.x.w, m.y.w, m.z.w, m.w.w),
)

/** General inverse by cofactors; a singular matrix has no inverse and is rejected. */
fun inverse(m: Mat4): Mat4 {
    val a = m.toFloatArray()
    val inv = FloatArray(16)
    inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10]
    inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10]
    inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9]
    inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9]
    inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10]
    inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10]
    inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9]
    inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9]
    inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6]
    inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6]
    inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5]
    inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5]
    inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6]
    inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6]
    inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5]
    inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5]
    val det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12]
    require(det != 0f) { "matrix is singular" }
    return Mat4.of(*FloatArray(16) { inv[it] / det })
}
