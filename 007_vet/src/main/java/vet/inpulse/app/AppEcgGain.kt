/*
 * Sealed type whose implementations each must expose a float gain value.
 */
package vet.inpulse.app

sealed interface AppEcgGain {
   val gainValue : Float
}
