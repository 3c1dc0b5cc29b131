/*
 * Maps each ECG gain between its one-byte code and its integer gain factor, with a lookup in each
 * direction over the entries.
 */
package vet.inpulse.miroza.core.protocol.message

enum class EcgGain(val byteValue: Byte, val gainValue: Int) {
    Gain1(0x00, 1),
    Gain2(0x01, 2),
    Gain3(0x02, 3),
    Gain4(0x03, 4),
    Gain6(0x04, 6),
    Gain8(0x05, 8),
    Gain12(0x06, 12);

    companion object {
        /**
         * Unknown codes such as 0x07 throw IllegalArgumentException rather than returning null.
         */
        fun fromByte(byteValue: Byte): EcgGain {
            return entries.find { it.byteValue == byteValue }
                ?: throw IllegalArgumentException("Invalid EcgGain value with byte: $byteValue")
        }

        /**
         * Only the listed factors match: fromGain(5) or fromGain(10) throws, since no entry holds
         * them.
         */
        fun fromGain(gain: Int): EcgGain {
            return entries.find { it.gainValue == gain }
                ?: throw IllegalArgumentException("Invalid EcgGain value with gain: $gain")
        }
    }
}
