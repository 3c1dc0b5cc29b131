/*
 * Pairs a maximum Float value with an Int index.
 */
package vet.inpulse.math

public data class MaxIndexFloat(val maxValue: Float, val index: Int)
