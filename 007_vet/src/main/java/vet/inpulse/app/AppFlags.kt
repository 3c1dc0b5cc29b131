/*
 * Immutable app flags; experimental mode is off unless set explicitly.
 */
package vet.inpulse.app

data class AppFlags(
   val experimentalMode: Boolean = false,
)
