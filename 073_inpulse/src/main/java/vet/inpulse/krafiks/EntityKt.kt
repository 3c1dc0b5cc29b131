@file:JvmName("EntityKt")

package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Create three 2d points, centered around [0,0] using trigonometric functions
 */
fun equilateralTriangle(): List<Float3> {
    val trigA = .65634075f // magnitude from center in any direction
    val trigTh = 3.66519143f // rotation in radians for the [1] vector
    // This adds 120 degrees, so the three points share radius trigA and are evenly spaced around
    // the origin.
    val trigTh2 = trigTh + 2f * Math.PI.toFloat() / 3f // rotation in radians for the [2] vector
    return listOf(
        pos3(0f, trigA),
        pos3(cos(trigTh) * trigA, sin(trigTh) * trigA),
        pos3(cos(trigTh2) * trigA, sin(trigTh2) * trigA)
    )
}
