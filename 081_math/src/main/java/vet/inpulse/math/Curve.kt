/*
 * Defines a function from a Double x to a Double y.
 */
package vet.inpulse.math

fun interface Curve {

    fun eval(x: Double) : Double

}
