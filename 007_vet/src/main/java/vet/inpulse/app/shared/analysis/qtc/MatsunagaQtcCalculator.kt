/*
 * Scales QT by ln(600)/ln(last RR); an empty RR list uses 600, so QT is returned unchanged.
 */
package vet.inpulse.app.shared.analysis.qtc

import kotlin.math.ln

object MatsunagaQtcCalculator : QtcCalculator {
    override fun calculateQtc(qt: Float, previousRR: List<Float>): Float {
        val qtMs = qt.toDouble()
        val justBeforeRr = if (previousRR.isNotEmpty()) previousRR.last() else 600f

        return (qtMs * ln(600.0) / ln(justBeforeRr)).toFloat()

    }
}
