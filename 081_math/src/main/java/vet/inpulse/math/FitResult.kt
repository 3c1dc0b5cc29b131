package vet.inpulse.math

/**
 * Built only through the internal constructor, so instances cannot be made outside this module.
 */
public data class FitResult internal constructor(val polynomial: Polynomial, val residuals: Data, val sumOfSquares: Double)
