/*
 * Maps decomposition levels to stored index progressions, with the single approximation range at
 * index 0 and the detail ranges after it, deepest level first.
 */
package vet.inpulse.math.wavelet

import kotlin.ranges.IntProgression

data class CoefficientRanges(
    val progressions: Array<IntProgression>
) {

    /**
     * Range for decomposition [n] approximation coefficients.
     */
    fun a(n: Int): IntProgression {
        // Only the deepest level has an approximation range. With 4 progressions only a(3) passes
        // and returns progressions[0].
        require(n == (progressions.size - 1)) {
            "decomposition a$n is not present"
        }
        return progressions[0]
    }

    /**
     * Range for decomposition [n] detail coefficients.
     */
    fun d(n: Int): IntProgression {
        require(n in 1 until progressions.size) {
            "decomposition d$n is not preset"
        }
        // Counts from the end: with 4 progressions, d(1) is progressions[3] and d(3) is
        // progressions[1].
        return progressions[progressions.size - n]
    }
}
