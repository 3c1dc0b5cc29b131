/*
 * Each capability flag carries an Int in its bit field, and for every entry that value equals its
 * ordinal.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class SensorCapabilityFlags(val bit: Int) {
    CO2Mainstream(0x00),
    CO2Sidestream(0x01),
    O2Mainstream(0x02),
}
