/*
 * Pairs each QTc method with its label and calculator.
 */
package vet.inpulse.app.shared.analysis.qtc

enum class QtcCalculatorAlgorithm(
    val displayName: String,
    val algorithm: QtcCalculator
) {
    Matsunaga("Matsunaga", MatsunagaQtcCalculator),
    VanDeWater("Van de Water", VanDeWaterQtcCalculator);

    companion object {
        /**
         * Matches constant names exactly; "Van de Water" or unknown text yields Matsunaga.
         */
        fun parse(name: String): QtcCalculatorAlgorithm =
            QtcCalculatorAlgorithm.entries.firstOrNull { it.name == name } ?: Matsunaga
    }
}
