/*
 * Adapts a shared EcgGain to AppEcgGain, converting its value to Float.
 */
package vet.inpulse.app

import vet.inpulse.shared.models.EcgGain

data class StandardEcgGain(
    val gain: EcgGain
) : AppEcgGain {
    override val gainValue: Float = gain.gainValue.toFloat()
}
