@file:JvmName("DataKt")

package vet.inpulse.math

/**
 * The defaults cover the whole array with unit stride.
 */
fun DoubleArray.asData(
    offset: Int = 0,
    stride: Int = 1,
    length: Int = this.size
): DoubleData =
    DoubleData(this, offset, stride, length)

/**
 * The defaults cover the whole array with unit stride, as in the DoubleArray version.
 */
fun FloatArray.asData(
    offset: Int = 0,
    stride: Int = 1,
    length: Int = this.size
): FloatData =
    FloatData(this, offset, stride, length)

/**
 * Like subList on Lists, i.e. a cheap view, reference to the same data. Any modification to either element will be
 * reflected in the other.
 */
fun Data.asView(
    offset: Int = this.offset,
    stride: Int = this.stride,
    length: Int = this.length
): Data =
    when (this) {
        is DoubleData -> DoubleData(data, offset, stride, length)
        is FloatData -> FloatData(data, offset, stride, length)
    }
