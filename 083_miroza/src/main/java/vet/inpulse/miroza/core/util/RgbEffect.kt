/*
 * Maps LED effects to byte codes 0, 1 and 2; fromByte reverses this and gives STATIC for any other
 * byte.
 */
package vet.inpulse.miroza.core.util

enum class RgbEffect(val effectByte: Byte) {
    STATIC(0b00), BREATHE(0b01), BLINK(0b10);

    companion object {
        fun fromByte(b: Byte): RgbEffect = when (b) {
            STATIC.effectByte -> STATIC
            BREATHE.effectByte -> BREATHE
            BLINK.effectByte -> BLINK
            else -> STATIC
        }
    }
}
