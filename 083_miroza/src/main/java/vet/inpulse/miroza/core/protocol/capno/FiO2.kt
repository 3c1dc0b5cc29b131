/*
 * Parameter holding the fractional inspired O2 reading as a Float.
 */
package vet.inpulse.miroza.core.protocol.capno

data class FiO2(val fractionalInspiredO2: Float) : DataParameter()
