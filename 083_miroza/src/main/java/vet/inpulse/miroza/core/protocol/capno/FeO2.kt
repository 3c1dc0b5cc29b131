/*
 * Parameter holding the fractional expired O2 reading as a Float.
 */
package vet.inpulse.miroza.core.protocol.capno

data class FeO2(val fractionalExpiredO2: Float) : DataParameter()
