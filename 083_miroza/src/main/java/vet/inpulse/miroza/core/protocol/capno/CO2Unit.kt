/*
 * Lists CO2 units, each carrying the single byte value that encodes it.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class CO2Unit(val byte: Byte) {
    mmHg(0x00),
    KPa(0x01),
    percent(0x02)
}
