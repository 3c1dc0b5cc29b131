/*
 * Maps LED transitions to byte codes 0 and 1; fromByte reverses this, treating any other byte as
 * NONE.
 */
package vet.inpulse.miroza.core.util

enum class RgbTransition(val transitionByte: Byte) {
    NONE(0b0), FADE(0b1);

    companion object {
        fun fromByte(b: Byte): RgbTransition = when (b) {
            NONE.transitionByte -> NONE
            FADE.transitionByte -> FADE
            else -> NONE
        }
    }
}
