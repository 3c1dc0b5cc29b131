/*
 * Holds a line's coefficients; firstOrderFit stores the slope in a and the intercept in b.
 */
package vet.inpulse.math

public data class FirstOrderPoly(public val a: Double, public val b: Double)
