/*
 * An indexable, writable strided view of doubles, with offset, stride and length.
 */
package vet.inpulse.math

sealed interface Data {
    fun toDoubleArray(): DoubleArray
    val offset: Int
    val stride: Int
    val length: Int
    operator fun get(index: Int): Double
    operator fun set(index: Int, value: Double)

    fun isEmpty() = length == 0
}
