/*
 * Immutable line-drawing settings; every field has a default, and color defaults to the unsigned
 * value 255.
 */
package vet.inpulse.krafiks

import kotlin.UInt

data class LineOptions(
    val cap: Boolean = true,
    val joined: Boolean = true,
    val colorPerPoint: Boolean = false,
    val thickness: Float = 1f,
    val color: UInt = 255u,
    val onlyYaxis: Boolean = false
)
