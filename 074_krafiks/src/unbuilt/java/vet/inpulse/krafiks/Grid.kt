package vet.inpulse.krafiks

/**
 * Holds grid colors, division spacing in pixels and line thickness.
 */
data class Grid(
	var colorMinor: UInt,
	var colorMajor: UInt,
	var divsXPx: Float,
	var divsYPx: Float,
	var thickness: Float
)
