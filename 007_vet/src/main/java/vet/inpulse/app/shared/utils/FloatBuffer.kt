/*
 * Pairs a float array with an integer size kept alongside it.
 */
package vet.inpulse.app.shared.utils

data class FloatBuffer(
    val data: FloatArray,
    val size: Int,
)
