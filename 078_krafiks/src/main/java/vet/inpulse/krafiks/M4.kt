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
