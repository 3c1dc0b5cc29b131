/*
 * Compares floats, and float arrays element by element, within an inclusive absolute tolerance;
 * arrays of different sizes are never equal.
 */
package vet.inpulse.miroza.core.util

import kotlin.math.abs

fun Float.equalsDelta(other: Float, delta: Float): Boolean {
    return abs(this - other) <= delta
}

fun FloatArray.equalsDelta(other: FloatArray, delta: Float): Boolean {
    return if (size != other.size) false
    else this.zip(other).all { (thisValue, otherValue) -> thisValue.equalsDelta(otherValue, delta) }
}
