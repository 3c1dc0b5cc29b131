/*
 * Shifts QT by 0.087 per unit the RR median exceeds 1000.
 */
package vet.inpulse.app.shared.analysis.qtc

import vet.inpulse.app.shared.utils.median

object VanDeWaterQtcCalculator : QtcCalculator {
    override fun calculateQtc(qt: Float, previousRR: List<Float>): Float {
        val last9Rrs = previousRR.asReversed().subList(0, 9.coerceAtMost(previousRR.size))
        // Median of up to 9 latest RRs; none gives 1000, leaving QT unchanged; median 1100
        // subtracts 8.7.
        val median9LastRr: Float = if (last9Rrs.isNotEmpty()) last9Rrs.median() else 1000f

        val qtc = qt - (0.087 * (median9LastRr - 1000f))
        return qtc.toFloat()
    }

}
