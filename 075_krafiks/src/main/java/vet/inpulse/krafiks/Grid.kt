package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float4

/**
 * configuration of chart's grid overlay
 * @property[colorMinor] minor grid line color
 * @property[colorMajor] major grid line color
 * @property[divsXPx] step of horizontal grid lines
 * @property [divsYPx] step of vertical grid lines
 * @property [thickness] grid line thickness
 */
public data class Grid(
    var colorMinor: Float4,
    var colorMajor: Float4,
    var divsXPx: Float,
    var divsYPx: Float,
    var thickness: Float
)
