/*
 * Value type holding a latency mean and standard deviation in milliseconds, plus the number of
 * points behind them.
 */
package vet.inpulse.miroza.core.io.interactor

import vet.inpulse.shared.utils.toString

data class LatencyStatistics(
    val latencyMeanMs: Double,
    val latencyStdDevMs: Double,
    val numberOfPoints: Int,
) {
    override fun toString(): String {
        val latencyMeanStr = latencyMeanMs.toString(2)
        val latencyStdStr = latencyStdDevMs.toString(2)
        // The output reads "(mean ± std) ms, n=count".
        return "(${latencyMeanStr} ${PLUS_MINUS_SIGN} ${latencyStdStr}) ms, n=${numberOfPoints}"
    }

    companion object {
        private const val PLUS_MINUS_SIGN = "\u00B1"
    }
}
