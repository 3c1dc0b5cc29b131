/*
 * Field-less DataParameter singleton, so every reference is the same instance and equal.
 */
package vet.inpulse.miroza.core.protocol.capno

data object BreathDetected : DataParameter()
