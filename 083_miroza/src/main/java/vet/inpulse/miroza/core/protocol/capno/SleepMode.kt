/*
 * Three sleep modes, each holding a byte equal to its ordinal, from 0x00 to 0x02.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class SleepMode(val byte: Byte) {
    Normal(0x00),
    MaintainHeaters(0x01),
    PowerSaving(0x02),
}
