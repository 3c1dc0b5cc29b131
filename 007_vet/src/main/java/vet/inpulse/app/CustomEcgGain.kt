/*
 * Wraps an arbitrary gain value as an AppEcgGain, passed through unchanged.
 */
package vet.inpulse.app

data class CustomEcgGain(
    override val gainValue: Float
) : AppEcgGain
