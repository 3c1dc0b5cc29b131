/*
 * Holds a width and height as doubles; the height defaults to the width, giving a square.
 */
package vet.inpulse.shared.utils

data class Size(val width: Double, val height: Double = width) {
    constructor(width: Float, height: Float = width): this(width.toDouble(), height.toDouble())
}
