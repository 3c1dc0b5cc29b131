package vet.inpulse.miroza.core.protocol.capno

/** Inspired CO2 */
data class InspiredCO2(val value: Float) : DataParameter()
