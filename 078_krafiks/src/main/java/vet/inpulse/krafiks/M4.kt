package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Mat4

inline fun M4.swap(a: Int, b: Int) {
    val temp = this.v[b]
    this.v[b] = this.v[a]
    this.v[a] = temp
}

// Swaps every element above the diagonal with its mirror below it
fun M4.transposeInplace() {
    this.swap(1, 4)
    this.swap(2, 8)
    this.swap(3, 12)
    this.swap(9, 6)
    this.swap(7, 13)
    this.swap(11, 14)
}

fun M4.transpose(): M4 {
    // Transposes a copy so the receiver stays unchanged.
    val m = M4(FloatArray(16))
    this.v.copyInto(m.v, 0, 0, 16)
    m.transposeInplace()
    return m
}

fun Mat4.toM4(): M4 {
    return M4(this.toFloatArray())
}

fun M4.toMat4(): Mat4 {
    return Mat4.of(*this.v)
}

/**
 * A 4x4 matrix over 16 floats in the order [Mat4.toFloatArray] gives them: column after column,
 * so v[c * 4 + r] is column c, row r.
 */
class M4(val v: FloatArray) {

    operator fun times(other: M4): M4 {
        val out = FloatArray(16)
        for (c in 0 until 4) {
            for (r in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) {
                    sum += v[k * 4 + r] * other.v[c * 4 + k]
                }
                out[c * 4 + r] = sum
            }
        }
        return M4(out)
    }

    /**
     * Gauss-Jordan elimination with partial pivoting; a singular matrix has no inverse.
     */
    fun inverse(): M4 {
        val a = Array(4) { r -> DoubleArray(8) { c -> if (c < 4) v[c * 4 + r].toDouble() else if (c - 4 == r) 1.0 else 0.0 } }
        for (col in 0 until 4) {
            var pivot = col
            for (r in col + 1 until 4) {
                if (kotlin.math.abs(a[r][col]) > kotlin.math.abs(a[pivot][col])) pivot = r
            }
            require(a[pivot][col] != 0.0) { "matrix is singular" }
            val tmp = a[pivot]
            a[pivot] = a[col]
            a[col] = tmp
            val p = a[col][col]
            for (c in 0 until 8) a[col][c] /= p
            for (r in 0 until 4) {
                if (r == col) continue
                val f = a[r][col]
                if (f == 0.0) continue
                for (c in 0 until 8) a[r][c] -= f * a[col][c]
            }
        }
        return M4(FloatArray(16) { a[it % 4][4 + it / 4].toFloat() })
    }
}
