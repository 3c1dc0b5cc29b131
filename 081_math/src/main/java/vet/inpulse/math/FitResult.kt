package vet.inpulse.math

/**
 * Built only through the private constructor, so instances cannot be made from outside the class.
 */
public data class FitResult private constructor(val polynomial: Polynomial, val residuals: Data, val sumOfSquares: Double)
