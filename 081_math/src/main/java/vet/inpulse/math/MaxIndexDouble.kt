/*
 * Pairs a maximum Double value with an Int index.
 */
package vet.inpulse.math

public data class MaxIndexDouble(val maxValue: Double, val index: Int)
