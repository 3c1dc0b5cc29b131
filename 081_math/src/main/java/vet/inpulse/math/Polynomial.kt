package vet.inpulse.math

import kotlin.math.pow

// Coefficients are stored in ascending order of power: coefficients[i] multiplies x^i.
@JvmInline
public value class Polynomial(public val coefficients: DoubleArray) {
    init {
        require(coefficients.isNotEmpty()) { "Polynomial must have at least one coefficient" }
    }

    /**
     * A single coefficient gives order 0, a constant.
     */
    public val order: Int get() = coefficients.size - 1

    public fun evaluate(x: Double): Double {
        var result = 0.0
        for (i in coefficients.indices) {
            // Computes each power separately rather than by Horner's rule; for coefficients [1, 2,
            // 3] at x = 2 this gives 1 + 4 + 12 = 17.
            result += coefficients[i] * x.pow(i)
        }
        return result
    }

    public operator fun invoke(x: Double): Double = evaluate(x)

    override fun toString(): String = buildString {
        for (i in (coefficients.size - 1) downTo 0) {
            val coeff = coefficients[i]
            if (coeff != 0.0) {
                // The separator is keyed on the top index, so a zero leading coefficient makes the
                // text start with " + ".
                if (i != coefficients.size - 1) append(" + ")
                append(coeff)
                when (i) {
                    // Zero terms are skipped, so [0.0, 0.0] prints an empty string.
                    0 -> {}
                    1 -> append("x")
                    else -> append("x^$i")
                }
            }
        }
    }
}
