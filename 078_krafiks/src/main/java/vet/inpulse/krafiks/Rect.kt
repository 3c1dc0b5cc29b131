/*
 * Immutable value holding a rectangle's position, size, UInt color and corner radius.
 */
package vet.inpulse.krafiks

import kotlin.UInt

data class Rect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val color: UInt,
    val radius: Float
)
