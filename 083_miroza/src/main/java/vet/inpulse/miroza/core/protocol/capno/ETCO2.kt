/*
 * Parameter holding the ETCO2 reading as a plain Int.
 */
package vet.inpulse.miroza.core.protocol.capno

data class ETCO2(val value: Int) : DataParameter()
