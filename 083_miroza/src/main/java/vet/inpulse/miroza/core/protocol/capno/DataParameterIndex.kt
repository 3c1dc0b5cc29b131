/*
 * Parameter index codes, each tied to its one-byte value.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class DataParameterIndex(val byte: Byte) {
    CO2_STATUS(0x01),
    ETCO2_X10(0x02),
    RESPIRATION_RATE(0x03),
    INSPIRED_CO2_X10(0x04),
    BREATH_DETECTED(0x05),
    O2_STATUS(0x06),
    HARDWARE_STATUS(0x07),
    FiO2(0x0A),
    FeO2(0x0B);

    companion object {
        /**
         * Scans entries linearly and returns null for any unlisted byte, such as 0x08.
         */
        fun fromByteOrNull(b: Byte) = entries.find { it.byte == b }
    }
}
