/*
 * Holds an RGB colour as three unsigned bytes, each 0 to 255, and names eight colours whose
 * channels are each either 0 or 255.
 */
package vet.inpulse.miroza.core.util

data class RgbColor(
    val r: UByte, val g: UByte, val b: UByte
) {
    companion object {
        val BLACK = RgbColor(0u, 0u, 0u)
        val WHITE = RgbColor(255u, 255u, 255u)

        val RED = RgbColor(255u, 0u, 0u)
        val GREEN = RgbColor(0u, 255u, 0u)
        val BLUE = RgbColor(0u, 0u, 255u)

        val YELLOW = RgbColor(255u, 255u, 0u)
        val CYAN = RgbColor(0u, 255u, 255u)
        val MAGENTA = RgbColor(255u, 0u, 255u)

        /**
         * Only these eight named colours are listed, in declaration order.
         */
        val compatibleColors: List<RgbColor> = listOf<RgbColor>(
            BLACK, WHITE, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA
        )
    }
}
